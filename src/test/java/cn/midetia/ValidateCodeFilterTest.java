/*
 * Drives login through MockMvc against the full context to show how the captcha check behaves in
 * each mode. Every case posts to /login and reads the outcome either as a redirect to / on success
 * or, through expectFailure, as the 401 text body the failure handler writes. The properties bean
 * is shared and edited in place, so setup restores enable and session mode before each test.
 */
package cn.midetia;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import cn.midetia.config.KaptchaConfigProperties;
import cn.midetia.modal.KaptchaCode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class ValidateCodeFilterTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private KaptchaConfigProperties properties;

    @Autowired
    private RedisTemplate redisTemplate;

    @BeforeEach
    void defaults() {
        properties.setEnable(true);
        properties.setCheckType("session");
    }

    private MockHttpServletRequestBuilder login(String password) {
        // admin/admin123 is the account the tests expect to succeed; any other password reaches
        // credential checking.
        return post("/login").param("username", "admin").param("password", password);
    }

    private void expectFailure(MockHttpServletRequestBuilder request, String message) throws Exception {
        mvc.perform(request).andExpect(status().isUnauthorized())
                .andExpect(content().contentType("text/plain;charset=UTF-8"))
                .andExpect(content().string(message));
    }

    @Test
    void sessionCheckLogsIn() throws Exception {
        // An unauthenticated page request is sent to the login page first.
        mvc.perform(get("/")).andExpect(redirectedUrl("http://localhost/login.html"));
        MockHttpSession session = new MockHttpSession();
        mvc.perform(get("/kaptcha").session(session)).andExpect(content().contentType("image/jpeg"));
        KaptchaCode code = (KaptchaCode) session.getAttribute(properties.getSessionKey());
        // Sending the code in upper case still logs in, so the comparison ignores case.
        mvc.perform(login("admin123").session(session).param("imageCode", code.getCodeTxt().toUpperCase()))
                .andExpect(redirectedUrl("/"));
    }

    @Test
    void requestCheckLogsInAgainstRedis() throws Exception {
        properties.setCheckType("request");
        mvc.perform(get("/kaptcha").param("imgId", "test"));
        Object text = redisTemplate.opsForValue().get("SYS_KAPTCHA:test");
        // In request mode imgId and imageCode travel as headers, and the assertion below shows a
        // successful check deletes the Redis entry.
        mvc.perform(login("admin123").header("imgId", "test").header("imageCode", text))
                .andExpect(redirectedUrl("/"));
        assertNull(redisTemplate.opsForValue().get("SYS_KAPTCHA:test"));
    }

    @Test
    void disabledCheckLogsInWithoutCode() throws Exception {
        properties.setEnable(false);
        mvc.perform(login("admin123")).andExpect(redirectedUrl("/"));
    }

    @Test
    void rejectedLoginsReachFailureHandler() throws Exception {
        String key = properties.getSessionKey();
        MockHttpSession session = new MockHttpSession();
        // With no code in the session the missing-code message comes first, even though imageCode
        // is given.
        expectFailure(login("admin123").session(session).param("imageCode", "abcd"), "验证码不存在，请刷新验证码");
        session.setAttribute(key, new KaptchaCode(null, "abcd", 60));
        // A stored code with no imageCode parameter gives the empty-code message.
        expectFailure(login("admin123").session(session), "验证码不能为空");
        expectFailure(login("admin123").session(session).param("imageCode", "abce"), "验证码错误");
        // A wrong answer also removes the stored code, so each captcha allows one attempt.
        assertNull(session.getAttribute(key));
        // An expireTime of -1 makes the code already expired when it is checked.
        session.setAttribute(key, new KaptchaCode(null, "abcd", -1));
        expectFailure(login("admin123").session(session).param("imageCode", "abcd"), "验证码已过期，请刷新验证码");
        session.setAttribute(key, new KaptchaCode(null, "abcd", 60));
        // With a valid captcha, the wrong password fails in authentication itself and still
        // reaches the same handler.
        expectFailure(login("wrong").session(session).param("imageCode", "abcd"), "Bad credentials");

        properties.setCheckType("request");
        // In request mode an imgId with no Redis entry is reported as expired rather than missing.
        expectFailure(login("admin123").param("imgId", "missing").param("imageCode", "abcd"), "验证码已过期,请刷新后重试");
    }
}
