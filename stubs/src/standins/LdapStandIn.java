package standins;

import java.io.File;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Stand-in for the installation's LDAP / Active Directory server: UnboundID's in-memory directory
 * loaded from an LDIF file whose first entry is the base. Its users carry Active Directory's
 * attributes (objectClass user, sAMAccountName, userPrincipalName, mail, displayName), so schema
 * checking is off. A simple bind needs an entry's DN and its userPassword; searches may be paged.
 */
public class LdapStandIn {

	private InMemoryDirectoryServer server;

	/** Listens on the port, 0 for a free one; returns the port. */
	public int start(File ldif, int port) throws Exception {
		String base;
		try (LDIFReader reader = new LDIFReader(ldif)) {
			base = reader.readEntry().getDN();
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldif);
		server.startListening();
		return server.getListenPort();
	}

	public void stop() {
		server.shutDown(true);
	}
}
