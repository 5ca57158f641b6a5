package com._1c.license.activator.hard;

/**
 * One named resource of a computer.
 */
public final class CompResource {

    private final String name;
    private final String value;

    private CompResource(Builder builder) {
        this.name = builder.name;
        this.value = builder.value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public static final class Builder {

        private String name;
        private String value;

        public Builder name(String value) {
            this.name = value;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public CompResource build() {
            return new CompResource(this);
        }
    }
}
