package com.garmemex.core;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

// MimeMessage that leaves the Message-ID header unchanged when saved
public class MyMessage extends MimeMessage {

    public MyMessage(Session session) {
        super(session);
    }

    @Override
    protected void updateMessageID() throws MessagingException {
    }

}
