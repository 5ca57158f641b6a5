package com._1c.license.activator.data;

import java.util.Date;

/**
 * The boxed product that a license is for.
 */
public final class BoxInfo {

    private final String code;
    private final String descr;
    private final String serial;
    private final Date releaseDate;

    private BoxInfo(Builder builder) {
        this.code = builder.code;
        this.descr = builder.descr;
        this.serial = builder.serial;
        this.releaseDate = builder.releaseDate;
    }

    public String getCode() {
        return this.code;
    }

    public String getDescr() {
        return this.descr;
    }

    public String getSerial() {
        return this.serial;
    }

    public Date getReleaseDate() {
        return this.releaseDate;
    }

    public static final class Builder {

        private String code;
        private String descr;
        private String serial;
        private Date releaseDate;

        public Builder code(String value) {
            this.code = value;
            return this;
        }

        public Builder descr(String value) {
            this.descr = value;
            return this;
        }

        public Builder serNumber(String value) {
            this.serial = value;
            return this;
        }

        public Builder releaseDate(Date value) {
            this.releaseDate = value;
            return this;
        }

        public BoxInfo build() {
            return new BoxInfo(this);
        }
    }
}
