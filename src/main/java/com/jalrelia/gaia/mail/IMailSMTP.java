/*
 * Declares two sending operations with the same parameters, a plain one and an SSL one, each
 * allowed to throw any Exception.
 */
package com.jalrelia.gaia.mail;

public interface IMailSMTP {
    public void postMail(String recipients[], String subject, String message, String from) throws Exception;
    public void postSSLMail(String recipients[], String subject, String message, String from) throws Exception;
}
