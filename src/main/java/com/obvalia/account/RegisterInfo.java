/*
 * Holds registration form values for Register; a gender of 0 or less and a birthday of -1 are left
 * out of the request.
 */
package com.obvalia.account;

public class RegisterInfo {
    public String phone;
    public String area;
    public String code;
    public String password;
    public String nickname;
    public int gender;
    public int birthday = -1;
    public int version = 0;
}
