/*
 * Serves a fresh captcha on GET /kaptcha. The text is drawn, rendered to an image, stored for the
 * later login check according to checkType, then streamed back as JPEG. Session mode keeps the
 * whole KaptchaCode, image included, in the caller's session under sessionKey. Request mode keeps
 * only the text in Redis, keyed by the imgId the caller sends.
 */
package cn.midetia.controller;

import cn.midetia.config.KaptchaConfigProperties;
import cn.midetia.modal.KaptchaCode;

import com.google.code.kaptcha.Producer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Makes the captcha image and keeps its text where ValidateCodeFilter looks for it.
 */
@RestController
public class KaptchaController {

    @Autowired
    private Producer producer;

    @Autowired
    private KaptchaConfigProperties kaptchaConfigProperties;

    @Autowired
    private RedisTemplate redisTemplate;

    @GetMapping("/kaptcha")
    public void kaptcha(String imgId, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String text = producer.createText();
        BufferedImage image = producer.createImage(text);
        int expireTime = kaptchaConfigProperties.getExpireTime();
        if ("session".equals(kaptchaConfigProperties.getCheckType())) {
            request.getSession().setAttribute(kaptchaConfigProperties.getSessionKey(),
                    new KaptchaCode(image, text, expireTime));
        } else if ("request".equals(kaptchaConfigProperties.getCheckType())) {
            // The Redis entry expires by itself after expireTime seconds, so 60 gives a one-minute
            // lifetime; a missing imgId yields the key SYS_KAPTCHA:null.
            redisTemplate.opsForValue().set("SYS_KAPTCHA:" + imgId, text, expireTime, TimeUnit.SECONDS);
        }
        // For any other checkType nothing is stored, yet the image is still returned.
        response.setContentType("image/jpeg");
        ImageIO.write(image, "jpg", response.getOutputStream());
    }
}
