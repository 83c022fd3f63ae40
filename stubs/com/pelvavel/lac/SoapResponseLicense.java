/*
 * Stand-in for the reply of the maker's license activation service, which can't be had here: a
 * result code (0 for success, 1 while the license is pending) and a result string (the license, or
 * the reason of a refusal).
 */
package com.pelvavel.lac;

public class SoapResponseLicense {

    private final Integer result_code;
    private final String result_string;

    public SoapResponseLicense(int result_code, String result_string) {
        this.result_code = result_code;
        this.result_string = result_string;
    }

    public Integer getResult_code() {
        return result_code;
    }

    public String getResult_string() {
        return result_string;
    }
}
