/*
 * Creates user records for the directory entries of a cloud that have no matching user yet.
 * autoMigrateUsersFormAD takes the cloud's settings from the registry and has searchUsers read
 * every entry over LDAP in pages. It checks each entry against the cloud's stored users through
 * matches and inserts a new active User into MongoDB for each unmatched one.
 */
package com.zallavia.mt.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.constant.CloudConfig;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class LdapServiceImpl implements LdapService {

	private static Logger logger = LogManager.getLogger(LdapServiceImpl.class);

	/** An entry's login names, in the order a new user's name is taken from them. */
	private static final List<String> LOGINS = List.of("userPrincipalName", "mail", "sAMAccountName", "uid");
	/**
	 * Also requests displayName, which names a new user but plays no part in matching.
	 */
	private static final String[] ATTRIBUTES = {"userPrincipalName", "mail", "sAMAccountName", "uid", "displayName"};

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudConfigRegistry registry;

	@Override
	public void autoMigrateUsersFormAD(Cloud cloud) {
		// The cloud's stored users are loaded once, before the directory is read.
		List<User> users = mongoTemplate.find(query(where("cloudId").is(cloud.getCloudId())), User.class);
		for (Map<String, String> entry : searchUsers(registry.get(cloud.getCloudId()))) {
			// The first login present in LOGINS order is used, e.g. an entry with mail and
			// sAMAccountName but no userPrincipalName is named by its mail.
			String userName = LOGINS.stream().map(entry::get)
					.filter(name -> name != null).findFirst().orElse(null);
			// Entries with none of the login attributes are skipped.
			if (userName == null || users.stream().anyMatch(user -> matches(entry, user))) {
				continue;
			}
			// Both timestamps hold the same epoch milliseconds as text.
			String now = String.valueOf(System.currentTimeMillis());
			User user = new User();
			user.setCloudId(cloud.getCloudId());
			user.setUserName(userName);
			user.setUserNameLowerCase(userName.toLowerCase());
			// Without mail or displayName, the user name stands in for them.
			user.setEmailId(entry.getOrDefault("mail", userName));
			user.setDisplayName(entry.getOrDefault("displayName", userName));
			user.setActive(true);
			user.setCreatedTimestamp(now);
			user.setLastModifiedTimestamp(now);
			mongoTemplate.insert(user);
			// Added so that a later entry with the same login is not inserted twice.
			users.add(user);
			logger.debug("...user migrated from AD..." + userName);
		}
	}

	/** True when the user's name or e-mail is one of the entry's login names, ignoring case. */
	public static boolean matches(Map<String, String> entry, User user) {
		// A user's null name or e-mail never matches, since equalsIgnoreCase(null) is false.
		return LOGINS.stream().map(entry::get)
				.anyMatch(name -> name != null && (name.equalsIgnoreCase(user.getUserName()) || name.equalsIgnoreCase(user.getEmailId())));
	}

	/**
	 * The users of the cloud's directory (settings ldapUrl, ldapBindDn, ldapBindPassword, ldapBaseDn,
	 * ldapUserFilter), each as its attributes by name, read in pages; what was read before an error.
	 */
	public static List<Map<String, String>> searchUsers(CloudConfig config) {
		List<Map<String, String>> users = new ArrayList<>();
		Hashtable<String, String> env = new Hashtable<>();
		// Uses the JDK's built-in LDAP provider; the simple bind sends the bind DN and password.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, config.value("ldapUrl", ""));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, config.value("ldapBindDn", ""));
		env.put(Context.SECURITY_CREDENTIALS, config.value("ldapBindPassword", ""));
		LdapContext context = null;
		try {
			// Connection and bind failures land in the catch below, so an unreachable server
			// yields an empty list.
			context = new InitialLdapContext(env, null);
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(ATTRIBUTES);
			// A null cookie asks for the first page.
			byte[] cookie = null;
			do {
				// Pages hold 500 entries. As the control is NONCRITICAL, a server without paging
				// may ignore it and return everything at once.
				context.setRequestControls(new Control[] {new PagedResultsControl(500, cookie, Control.NONCRITICAL)});
				NamingEnumeration<SearchResult> results = context.search(config.value("ldapBaseDn", ""),
						config.value("ldapUserFilter", "(&(objectClass=user)(!(objectClass=computer)))"), controls);
				while (results.hasMore()) {
					Attributes attributes = results.next().getAttributes();
					Map<String, String> user = new HashMap<>();
					for (String name : ATTRIBUTES) {
						Attribute attribute = attributes.get(name);
						// Only the first value of a multi-valued attribute is kept.
						if (attribute != null && attribute.get() != null) {
							user.put(name, attribute.get().toString());
						}
					}
					// An entry with none of the attributes still adds an empty map.
					users.add(user);
				}
				// Cleared so the loop stops when no paged response comes back; an empty cookie
				// marks the last page.
				cookie = null;
				for (Control control : context.getResponseControls() == null ? new Control[0] : context.getResponseControls()) {
					if (control instanceof PagedResultsResponseControl) {
						cookie = ((PagedResultsResponseControl) control).getCookie();
					}
				}
			} while (cookie != null && cookie.length > 0);
		} catch (Exception e) {
			logger.error("....LDAP search failed for " + config.value("ldapUrl", "") + ": " + e);
		} finally {
			// A failure to close is only logged, so the entries already read are still returned.
			try {
				if (context != null) {
					context.close();
				}
			} catch (Exception e) {
				logger.debug("Exception ", e);
			}
		}
		return users;
	}
}
