package com._1c.license.activator.data;

/**
 * The customer who asks for a license.
 */
public final class CustomerInfo {

    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String email;
    private final String enterprise;
    private final String country;
    private final String zipCode;
    private final String state;
    private final String area;
    private final String town;
    private final String street;
    private final String house;
    private final String building;
    private final String room;

    private CustomerInfo(Builder builder) {
        this.firstName = builder.firstName;
        this.middleName = builder.middleName;
        this.lastName = builder.lastName;
        this.email = builder.email;
        this.enterprise = builder.enterprise;
        this.country = builder.country;
        this.zipCode = builder.zipCode;
        this.state = builder.state;
        this.area = builder.area;
        this.town = builder.town;
        this.street = builder.street;
        this.house = builder.house;
        this.building = builder.building;
        this.room = builder.room;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getEmail() {
        return this.email;
    }

    public String getEnterprise() {
        return this.enterprise;
    }

    public String getCountry() {
        return this.country;
    }

    public String getZipCode() {
        return this.zipCode;
    }

    public String getState() {
        return this.state;
    }

    public String getArea() {
        return this.area;
    }

    public String getTown() {
        return this.town;
    }

    public String getStreet() {
        return this.street;
    }

    public String getHouse() {
        return this.house;
    }

    public String getBuilding() {
        return this.building;
    }

    public String getRoom() {
        return this.room;
    }

    public static final class Builder {

        private String firstName;
        private String middleName;
        private String lastName;
        private String email;
        private String enterprise;
        private String country;
        private String zipCode;
        private String state;
        private String area;
        private String town;
        private String street;
        private String house;
        private String building;
        private String room;

        public Builder firstName(String value) {
            this.firstName = value;
            return this;
        }

        public Builder middleName(String value) {
            this.middleName = value;
            return this;
        }

        public Builder lastName(String value) {
            this.lastName = value;
            return this;
        }

        public Builder email(String value) {
            this.email = value;
            return this;
        }

        public Builder enterprise(String value) {
            this.enterprise = value;
            return this;
        }

        public Builder country(String value) {
            this.country = value;
            return this;
        }

        public Builder zipCode(String value) {
            this.zipCode = value;
            return this;
        }

        public Builder state(String value) {
            this.state = value;
            return this;
        }

        public Builder area(String value) {
            this.area = value;
            return this;
        }

        public Builder town(String value) {
            this.town = value;
            return this;
        }

        public Builder street(String value) {
            this.street = value;
            return this;
        }

        public Builder house(String value) {
            this.house = value;
            return this;
        }

        public Builder building(String value) {
            this.building = value;
            return this;
        }

        public Builder room(String value) {
            this.room = value;
            return this;
        }

        public CustomerInfo build() {
            return new CustomerInfo(this);
        }
    }
}
