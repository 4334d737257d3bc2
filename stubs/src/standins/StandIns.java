package standins;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts every stand-in of stubs/ on this machine, on the hosts and ports that the given settings
 * file (stubs/settings.properties) points the back end at, and loads their data from stubs/data.
 */
public class StandIns {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/settings.properties")) {
			settings.load(in);
		}
		File data = new File(args.length > 1 ? args[1] : "stubs/data");

		MongoStandIn mongo = new MongoStandIn();
		String mongoUri = mongo.start(settings.getProperty("mongo.uri"));
		mongo.load(mongoUri, new File(data, "mongo"));
		System.out.println("MongoDB stand-in: " + mongoUri);

		SmtpStandIn smtp = new SmtpStandIn();
		smtp.start(Integer.parseInt(settings.getProperty("smtp.port")));
		File mails = new File(settings.getProperty("standins.mailFolder", "target/run/mails"));
		smtp.writeMailsTo(mails);
		System.out.println("SMTP stand-in: port " + settings.getProperty("smtp.port") + ", each mail also in " + mails);

		int identityPort = Integer.parseInt(settings.getProperty("loginUrl").replaceFirst("^.*:(\\d+).*$", "$1"));
		IdentityStandIn identity = new DirectoryStandIn(new File(data, "tenant.json"), new File(data, "directories.json"));
		identity.start(identityPort);
		System.out.println("Identity stand-in (token endpoint): " + settings.getProperty("loginUrl")
				+ ", Graph: " + settings.getProperty("graphUrl") + ", Okta, OneLogin and Google directories beside them");

		int ldapPort = Integer.parseInt(settings.getProperty("ldapUrl").replaceFirst("^.*:(\\d+).*$", "$1"));
		new LdapStandIn().start(new File(data, "directory.ldif"), ldapPort);
		System.out.println("LDAP stand-in: " + settings.getProperty("ldapUrl") + ", directory " + new File(data, "directory.ldif"));

		int reportPort = Integer.parseInt(settings.getProperty("paracloudUrl").replaceFirst("^.*:(\\d+).*$", "$1"));
		new ReportStandIn(new File(settings.getProperty("paracloudMountPoint")), mongoUri, identity).start(reportPort);
		System.out.println("Report API stand-in: " + settings.getProperty("paracloudUrl") + ", reports under "
				+ settings.getProperty("paracloudMountPoint"));

		String vendorUrl = settings.getProperty("vendorApiUrl");
		File trustStore = new File(settings.getProperty("standins.vendorTrustStore"));
		new VendorStandIn(new File(data, "vendor")).start(Integer.parseInt(vendorUrl.replaceFirst("^.*:(\\d+).*$", "$1")),
				trustStore);
		System.out.println("Vendor API stand-in: " + vendorUrl + ", its certificate trusted by " + trustStore);

		System.out.println("Stand-ins running; stop them with Ctrl+C.");
		Thread.currentThread().join();
	}
}
