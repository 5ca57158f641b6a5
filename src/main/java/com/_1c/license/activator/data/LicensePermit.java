package com._1c.license.activator.data;

/**
 * A license permit: the box and permissions granted to a request, with their sign.
 */
public final class LicensePermit {

    private final BoxInfo box;
    private final LicenseRequest request;
    private final long permitions;
    private final byte[] sign;

    private LicensePermit(Builder builder) {
        this.box = builder.box;
        this.request = builder.request;
        this.permitions = builder.permitions;
        this.sign = builder.sign;
    }

    public BoxInfo getBox() {
        return this.box;
    }

    public LicenseRequest getRequest() {
        return this.request;
    }

    public long getPermitions() {
        return this.permitions;
    }

    public byte[] getSign() {
        return this.sign;
    }

    public static final class Builder {

        private BoxInfo box;
        private LicenseRequest request;
        private long permitions;
        private byte[] sign;

        public Builder box(BoxInfo value) {
            this.box = value;
            return this;
        }

        public Builder request(LicenseRequest value) {
            this.request = value;
            return this;
        }

        public Builder permitions(long value) {
            this.permitions = value;
            return this;
        }

        public Builder sign(byte[] value) {
            this.sign = value;
            return this;
        }

        public LicensePermit build() {
            return new LicensePermit(this);
        }
    }
}
