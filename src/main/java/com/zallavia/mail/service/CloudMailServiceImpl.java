/*
 * Builds and sends a cloud's mail from templates that the constructor loads once. sendMail fills
 * the subject and body through fill and turns the recipient lists into trimmed addresses. It then
 * calls send once, or once per To address. send builds an HTML MimeMessage and attaches the file
 * when it exists, after which the file may be deleted.
 */
package com.zallavia.mail.service;

import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends a mail through the SMTP server of the settings. The action of the EmailProps picks a subject
 * and a body from mail-templates.properties; their ${name} placeholders take the EmailProps
 * properties, the cloud's name where the mail carries none. An action without a body template
 * gets bodyData as its body.
 */
public class CloudMailServiceImpl implements CloudMailService {

	private static final Logger logger = LogManager.getLogger(CloudMailServiceImpl.class);
	/**
	 * Matches ${name} with a word name, e.g. ${cloudName}; group 1 is the property read from
	 * EmailProps.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

	@Autowired
	private JavaMailSender mailSender;

	private final Properties templates = new Properties();

	public CloudMailServiceImpl() throws IOException {
		// A missing resource leaves the stream null, and loading it then makes construction of the
		// service fail.
		try (InputStream in = CloudMailServiceImpl.class.getResourceAsStream("/mail-templates.properties")) {
			templates.load(in);
		}
	}

	@Override
	public void sendMail(Cloud cloud, EmailProps emailProps) {
		String action = emailProps.getAction();
		// Set before filling so that ${cloudName} resolves; this changes the caller's EmailProps.
		if (emailProps.getCloudName() == null) {
			emailProps.setCloudName(cloud.getCloudName());
		}
		// Without a subject template, the action itself is the subject.
		String subject = fill(templates.getProperty(action + ".subject", action), emailProps);
		String body = fill(templates.getProperty(action + ".body", "${bodyData}"), emailProps);
		List<String> to = addresses(emailProps.getRecipents());
		List<String> cc = addresses(emailProps.getNotifyRecipents());
		File attachment = emailProps.getAttachFileName() == null ? null : new File(emailProps.getAttachFileName());
		// One message goes to each To address, each carrying every cc. With no To address nothing
		// is sent, even when the cc list has addresses.
		if (emailProps.isIndividualMail()) {
			for (String address : to) {
				send(List.of(address), cc, subject, body, attachment);
			}
		} else if (!to.isEmpty() || !cc.isEmpty()) {
			send(to, cc, subject, body, attachment);
		}
		// Logged even when no message went out.
		logger.debug("mail " + action + " of cloud " + cloud.getCloudName() + " sent to " + to + " cc " + cc);
		// The file is deleted only when asked, and only after all sending; a failed send skips the
		// deletion.
		if (attachment != null && emailProps.isDeleteAttachment() && attachment.delete()) {
			logger.debug("deleted attachment " + attachment);
		}
	}

	private void send(List<String> to, List<String> cc, String subject, String body, File attachment) {
		MimeMessage message = mailSender.createMimeMessage();
		try {
			// A missing file or a directory is left out, and a multipart message is built only
			// when attaching.
			boolean attach = attachment != null && attachment.isFile();
			MimeMessageHelper helper = new MimeMessageHelper(message, attach, "UTF-8");
			helper.setFrom(ParaMailHelperConstant.getProperty("mail.from"));
			helper.setTo(to.toArray(new String[0]));
			helper.setCc(cc.toArray(new String[0]));
			helper.setSubject(subject);
			// true marks the body as HTML.
			helper.setText(body, true);
			if (attach) {
				helper.addAttachment(attachment.getName(), attachment);
			}
		} catch (MessagingException e) {
			// Wraps the checked exception in Spring's unchecked mail exception.
			throw new MailPreparationException(e);
		}
		mailSender.send(message);
	}

	private static List<String> addresses(List<EmailRecipent> recipents) {
		List<String> addresses = new ArrayList<>();
		if (recipents != null) {
			for (EmailRecipent recipent : recipents) {
				// Null and blank addresses are skipped; the others are kept trimmed.
				if (recipent.getEmail() != null && !recipent.getEmail().trim().isEmpty()) {
					addresses.add(recipent.getEmail().trim());
				}
			}
		}
		return addresses;
	}

	private static String fill(String template, EmailProps emailProps) {
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuilder filled = new StringBuilder();
		while (matcher.find()) {
			Object value;
			try {
				// Reads the getter of that name. An unknown name throws a reflective exception and
				// becomes empty text.
				value = PropertyUtils.getProperty(emailProps, matcher.group(1));
			} catch (ReflectiveOperationException e) {
				value = null;
			}
			// quoteReplacement keeps $ and \ in values literal. Example: "Backup of ${cloudName}"
			// with cloudName Alpha gives "Backup of Alpha".
			matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(filled);
		return filled.toString();
	}
}
