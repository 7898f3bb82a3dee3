/*
 * Immutable pair of an integer result code and a message, set once in the constructor and read
 * back through getters.
 */
package cn.cydevex.web;

public class ApiResult {

    private final int code;
    private final String message;

    public ApiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
