/*
 * Holds the kaptcha.* settings that decide whether a captcha is checked at login and where its
 * text is kept.
 */
package cn.midetia.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "kaptcha")
public class KaptchaConfigProperties {
    private boolean enable;
    /**
     * Compared against "session" and "request"; any other value stores nothing.
     */
    private String checkType;
    private String sessionKey;
    private String[] loginDealUrl;
    /**
     * Seconds a captcha stays valid.
     */
    private int expireTime;
}
