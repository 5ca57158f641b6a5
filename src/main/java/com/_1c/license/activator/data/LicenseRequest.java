package com._1c.license.activator.data;

import com._1c.license.activator.hard.ComputerInfo;
import java.util.Date;

/**
 * A license request: when and for which serial and pin, by whom and from which computer.
 */
public final class LicenseRequest {

    private final Date time;
    private final String serial;
    private final String pin;
    private final String previousPin;
    private final ComputerInfo computer;
    private final CustomerInfo customer;

    private LicenseRequest(Builder builder) {
        this.time = builder.time;
        this.serial = builder.serial;
        this.pin = builder.pin;
        this.previousPin = builder.previousPin;
        this.computer = builder.computer;
        this.customer = builder.customer;
    }

    public Date getTime() {
        return this.time;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getPin() {
        return this.pin;
    }

    public String getPreviousPin() {
        return this.previousPin;
    }

    public ComputerInfo getComputer() {
        return this.computer;
    }

    public CustomerInfo getCustomer() {
        return this.customer;
    }

    public static final class Builder {

        private Date time;
        private String serial;
        private String pin;
        private String previousPin;
        private ComputerInfo computer;
        private CustomerInfo customer;

        public Builder time(Date value) {
            this.time = value;
            return this;
        }

        public Builder serial(String value) {
            this.serial = value;
            return this;
        }

        public Builder pin(String value) {
            this.pin = value;
            return this;
        }

        public Builder prevPin(String value) {
            this.previousPin = value;
            return this;
        }

        public Builder computer(ComputerInfo value) {
            this.computer = value;
            return this;
        }

        public Builder customer(CustomerInfo value) {
            this.customer = value;
            return this;
        }

        public LicenseRequest build() {
            return new LicenseRequest(this);
        }
    }
}
