/*
 * Acts as its own JavaMail Authenticator: the constructor stores the account, builds the SMTP
 * properties and creates a session with itself as authenticator. The session later calls
 * getPasswordAuthentication for the credentials, and sendMail builds a UTF-8 message on that
 * shared session.
 */
package dallatro.sendemail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through Gmail's SMTP server (SSL, port 465) with the given account.
 */
public class GMailSender extends javax.mail.Authenticator {

	private String user;
	private String password;
	private Session session;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;

		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.host", "smtp.gmail.com");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.port", "465");
		// Port 465 speaks SSL from the first byte, hence the SSL socket factory; fallback false
		// stops a fallback to a plain socket when SSL fails.
		props.put("mail.smtp.socketFactory.port", "465");
		props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.put("mail.smtp.socketFactory.fallback", "false");

		// getInstance makes a new session bound to these properties and this authenticator.
		session = Session.getInstance(props, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	/**
	 * recipients is one address or several separated by commas. Throws when the message can't be
	 * sent.
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
		// The method is synchronized, so concurrent callers send through the shared session one at
		// a time.
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		// parse splits a comma-separated list and throws on a malformed address, which reaches the
		// caller.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		Transport.send(message);
	}
}
