/*
 * Wires a captcha check into form login. The ValidateCodeFilter runs ahead of the
 * username/password filter, so a bad captcha fails before credentials are checked. Every login
 * failure, from either step, goes to one handler that answers 401 with the exception message as
 * plain UTF-8 text. The Producer bean draws the images served at /kaptcha.
 */
package cn.midetia.config;

import cn.midetia.filter.ValidateCodeFilter;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;

import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
public class SecurityConfig {

    @Bean
    public ValidateCodeFilter validateCodeFilter() {
        return new ValidateCodeFilter();
    }

    @Bean
    public AuthenticationFailureHandler authenticationFailureHandler() {
        // No redirect is sent, so callers read the failure reason straight from the body; the
        // tests match this exact status, type and text.
        return (request, response, exception) -> {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write(exception.getMessage());
        };
    }

    @Bean
    public Producer kaptchaProducer() {
        DefaultKaptcha kaptcha = new DefaultKaptcha();
        // Empty Properties leave every Kaptcha setting at the library default.
        kaptcha.setConfig(new Config(new Properties()));
        return kaptcha;
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, ValidateCodeFilter validateCodeFilter,
            AuthenticationFailureHandler authenticationFailureHandler) throws Exception {
        // /kaptcha must be open because the captcha is fetched before logging in; CSRF is off, so
        // the login POST needs no token.
        http.addFilterBefore(validateCodeFilter, UsernamePasswordAuthenticationFilter.class)
                .formLogin().loginPage("/login.html").loginProcessingUrl("/login")
                .failureHandler(authenticationFailureHandler).permitAll()
                .and().authorizeRequests().antMatchers("/kaptcha").permitAll().anyRequest().authenticated()
                .and().csrf().disable();
        return http.build();
    }
}
