/*
 * Intercepts configured login URLs on POST and checks the submitted captcha before the rest of the
 * filter chain runs. Depending on the configured check type, the expected code is read from the
 * HTTP session or from Redis, under a key built from the client's image id. The submitted code
 * comes from the imageCode parameter or header and is compared without regard to case. Each
 * failure is raised as ValidateCodeException and passed to the authentication failure handler. A
 * stored code is deleted once it has been compared, whether or not it matched.
 */
package cn.midetia.filter;

import cn.midetia.config.KaptchaConfigProperties;
import cn.midetia.exception.ValidateCodeException;
import cn.midetia.modal.KaptchaCode;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.filter.OncePerRequestFilter;

public class ValidateCodeFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(ValidateCodeFilter.class);

    /**
     * Receives every ValidateCodeException raised here and so decides the response for a rejected
     * captcha.
     */
    @Autowired
    private AuthenticationFailureHandler authenticationFailureHandler;

    @Autowired
    private KaptchaConfigProperties kaptchaConfigProperties;

    /**
     * Raw type, so values come back as Object and are compared through String.valueOf.
     */
    @Autowired
    private RedisTemplate redisTemplate;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain)
            throws ServletException, IOException {
        // A URI needs exact, case-sensitive equality with the request URI, so a trailing slash or
        // a different context path does not match.
        String[] loginDealUrl = kaptchaConfigProperties.getLoginDealUrl();
        boolean anyMatch = Arrays.stream(loginDealUrl).anyMatch(item -> item.equals(request.getRequestURI()));

        // All three conditions must hold. If they do not, or if checkType is neither session nor
        // request, the request passes on unchecked.
        if (kaptchaConfigProperties.isEnable() && anyMatch
                && "post".equalsIgnoreCase(request.getMethod())) {
            // 校验验证码
            try {
                // 判断校验类型
                if ("session".equals(kaptchaConfigProperties.getCheckType())) {
                    validateForSession(new ServletWebRequest(request));
                } else if ("request".equals(kaptchaConfigProperties.getCheckType())) {
                    validateForRequest(new ServletWebRequest(request));
                }
            } catch (ValidateCodeException e) {
                // Only ValidateCodeException is caught here, and the failure handler writes the
                // response in place of the chain.
                authenticationFailureHandler.onAuthenticationFailure(request, response, e);
                // Returning skips filterChain, so a request with a bad captcha never reaches later
                // filters.
                return;
            }
        }

        filterChain.doFilter(request, response);
    }

    private void validateForSession(ServletWebRequest rq) throws ServletRequestBindingException {
        HttpServletRequest request = rq.getRequest();
        HttpSession session = request.getSession();
        Object attribute = session.getAttribute(kaptchaConfigProperties.getSessionKey());
        KaptchaCode kaptchaCode = null;

        // A missing attribute means no code was issued in this session, or an earlier attempt
        // already consumed it.
        if (null == attribute) {
            throw new ValidateCodeException("验证码不存在，请刷新验证码");
        }

        if (attribute instanceof KaptchaCode) {
            kaptchaCode = (KaptchaCode) attribute;
        }

        // A parameter that is blank after trimming falls back to the imageCode header, e.g. a form
        // value of ' ' with header 'x7Kp' yields 'x7Kp'.
        String imageCodeInRequest = ServletRequestUtils.getStringParameter(request, "imageCode");
        if (null == imageCodeInRequest || "".equals(imageCodeInRequest.trim())) {
            // 如果参数中不包含，则尝试从请求头中获取，方便兼容前后端分离场景
            imageCodeInRequest = request.getHeader("imageCode");
        }
        if (null == imageCodeInRequest || "".equals(imageCodeInRequest)) {
            throw new ValidateCodeException("验证码不能为空");
        }

        // 判断是否过期
        if (kaptchaCode.isExpired()) {
            // The code is removed before throwing, so the client must fetch a fresh code rather
            // than retry the stale one.
            session.removeAttribute(kaptchaConfigProperties.getSessionKey());
            throw new ValidateCodeException("验证码已过期，请刷新验证码");
        }

        // 判断验证码是否匹配
        if (!imageCodeInRequest.equalsIgnoreCase(kaptchaCode.getCodeTxt())) {
            // A wrong guess also discards the code, so each issued code allows a single attempt.
            session.removeAttribute(kaptchaConfigProperties.getSessionKey());
            throw new ValidateCodeException("验证码错误");
        }

        // 移除掉session中的验证码
        session.removeAttribute(kaptchaConfigProperties.getSessionKey());
    }

    private void validateForRequest(ServletWebRequest rq) throws ServletRequestBindingException {
        HttpServletRequest request = rq.getRequest();
        // 如果参数中不包含，则尝试从请求头中获取，方便兼容前后端分离场景
        String imgId = ServletRequestUtils.getStringParameter(request, "imgId");
        // imgId and imageCode follow the same order: the request parameter first, then the header
        // of the same name if the parameter is missing or blank.
        String imageCodeInRequest = ServletRequestUtils.getStringParameter(request, "imageCode");
        if (null == imgId || "".equals(imgId.trim())) {
            imgId = request.getHeader("imgId");
        }
        if (null == imageCodeInRequest || "".equals(imageCodeInRequest.trim())) {
            imageCodeInRequest = request.getHeader("imageCode");
        }
        if (null == imageCodeInRequest || "".equals(imageCodeInRequest)) {
            throw new ValidateCodeException("验证码不能为空");
        }

        // The key is the prefix plus the image id, e.g. imgId 'a1' looks up 'SYS_KAPTCHA:a1'.
        String key = "SYS_KAPTCHA:" + imgId;
        Object object = redisTemplate.opsForValue().get(key);
        // An absent key, whether never written or already deleted, is reported as expired.
        if (null == object) {
            throw new ValidateCodeException("验证码已过期,请刷新后重试");
        }

        // The stored value is stringified and compared ignoring case, so a stored 'AB3d' accepts
        // 'ab3D'.
        if (!imageCodeInRequest.equalsIgnoreCase(String.valueOf(object))) {
            // Deleting on a mismatch, as on success below, means each code can be checked only
            // once.
            redisTemplate.delete(key);
            throw new ValidateCodeException("验证码错误");
        }

        // 删除redis中的key
        redisTemplate.delete(key);
    }
}
