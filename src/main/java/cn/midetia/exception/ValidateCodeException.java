/*
 * Wraps a captcha failure message as an authentication exception that Spring Security failure
 * handlers accept.
 */
package cn.midetia.exception;

import org.springframework.security.core.AuthenticationException;

public class ValidateCodeException extends AuthenticationException {
    public ValidateCodeException(String explanation) {
        super(explanation);
    }
}
