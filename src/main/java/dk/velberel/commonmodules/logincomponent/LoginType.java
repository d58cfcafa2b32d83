package dk.velberel.commonmodules.logincomponent;

/**
 * The login mode, passed to LoginActivity as the serializable extra LOGIN_TYPE.
 */
public enum LoginType {
    LOGIN,
    VALIDATION
}
