package standins;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * Stand-in for the SMTP server: GreenMail, which accepts every mail. For a run, each mail it
 * receives (one copy per recipient) is also written out as an .eml file.
 */
public class SmtpStandIn {

	private GreenMail greenMail;

	/** Listens on the port, 0 for a free one; returns the port. */
	public int start(int port) {
		ServerSetup setup = new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP);
		greenMail = new GreenMail(port == 0 ? setup.dynamicPort() : setup);
		greenMail.start();
		return greenMail.getSmtp().getPort();
	}

	public MimeMessage[] getReceivedMessages() {
		return greenMail.getReceivedMessages();
	}

	public void purge() throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
	}

	/** Writes each mail received from now on to the folder, as NUMBER.eml. */
	public void writeMailsTo(File folder) {
		folder.mkdirs();
		Set<MimeMessage> written = Collections.newSetFromMap(new IdentityHashMap<>());
		Thread writer = new Thread(() -> {
			while (true) {
				for (MimeMessage message : greenMail.getReceivedMessages()) {
					if (written.add(message)) {
						try (OutputStream out = new FileOutputStream(new File(folder, written.size() + ".eml"))) {
							message.writeTo(out);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		writer.setDaemon(true);
		writer.start();
	}
}
