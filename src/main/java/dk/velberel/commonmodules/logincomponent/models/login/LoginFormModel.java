/*
 * Holds one login description string behind a plain getter and setter.
 */
package dk.velberel.commonmodules.logincomponent.models.login;

public class LoginFormModel {

    public String loginDescription;

    public String getLoginDescription() {
        return loginDescription;
    }

    public void setLoginDescription(String loginDescription) {
        this.loginDescription = loginDescription;
    }
}
