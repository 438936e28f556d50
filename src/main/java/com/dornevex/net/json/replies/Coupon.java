/*
 * Read-only holder for a coupon's title, description, value with its value type, bar code, terms
 * and conditions, end date and gaugeAnimate. No code here assigns the fields, so each stays null
 * or 0 unless filled from outside the class.
 */
package com.dornevex.net.json.replies;

public class Coupon {
    private String title;
    private String description;
    private int value;
    private String valueType;
    private String barCode;
    private String termsAndConditions;
    private String endDate;
    private int gaugeAnimate;

    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public int getValue() {
        return value;
    }
    public String getValueType() {
        return valueType;
    }
    public String getBarCode() {
        return barCode;
    }
    public String getTermsAndConditions() {
        return termsAndConditions;
    }
    public String getEndDate() {
        return endDate;
    }
    public int getGaugeAnimate() {
        return gaugeAnimate;
    }
}
