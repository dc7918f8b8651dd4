/*
 * Holds a captcha image, its text and an expiry instant fixed at construction; isExpired compares
 * the current clock against that instant.
 */
package cn.midetia.modal;

import java.awt.image.BufferedImage;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class KaptchaCode {
    private BufferedImage bufferedImage;
    private String codeTxt;
    private LocalDateTime expireTime;

    /**
     * expireIn counts seconds from construction, e.g. 60 gives now plus one minute.
     */
    public KaptchaCode(BufferedImage image, String code, int expireIn) {
        bufferedImage = image;
        codeTxt = code;
        expireTime = LocalDateTime.now().plusSeconds(expireIn);
    }

    public boolean isExpired() {
        // The check is strictly after, so at exactly expireTime the code still counts as valid.
        return LocalDateTime.now().isAfter(expireTime);
    }
}
