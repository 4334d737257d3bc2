package com.zallavia.pc;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jakarta.mail.internet.MimeMessage;

import org.bson.Document;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import standins.DirectoryStandIn;
import standins.GraphStandIn;
import standins.LdapStandIn;
import standins.MongoStandIn;
import standins.ReportStandIn;
import standins.SmtpStandIn;
import standins.VendorStandIn;

/**
 * The back end as the program starts it, once per test run: the MongoDB stand-in on a free port
 * holding cloud 1, a settings file pointing at it, and the two Spring contexts. Static jobs never
 * fire by their cron here; tests run them through the scheduler.
 */
public final class BackEnd {

	public static final String NEVER = "0 0 0 1 1 ? 2099";

	private static ClassPathXmlApplicationContext context;
	private static SmtpStandIn smtp;
	private static GraphStandIn graph;
	private static ReportStandIn reportApi;

	private BackEnd() {
	}

	public static synchronized ClassPathXmlApplicationContext context() {
		if (context == null) {
			try {
				start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return context;
	}

	private static void start() throws Exception {
		String mongoUri = new MongoStandIn().start("mongodb://localhost:0/paracloud");
		Properties settings = new Properties();
		ParaMailHelperConstant.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("cron."))
				.forEach(key -> settings.setProperty(key, NEVER));
		settings.setProperty("mongo.uri", mongoUri);
		smtp = new SmtpStandIn();
		settings.setProperty("smtp.port", String.valueOf(smtp.start(0)));
		graph = new DirectoryStandIn(new File("stubs/data/tenant.json"), new File("stubs/data/directories.json"));
		int identityPort = graph.start(0);
		settings.setProperty("loginUrl", "http://localhost:" + identityPort);
		settings.setProperty("graphUrl", "http://localhost:" + identityPort + "/graph");
		settings.setProperty("oktaUrl", "http://localhost:" + identityPort + "/okta");
		settings.setProperty("oneLoginUrl", "http://localhost:" + identityPort + "/onelogin");
		settings.setProperty("googleUrl", "http://localhost:" + identityPort + "/google");
		settings.setProperty("googleTokenUrl", "http://localhost:" + identityPort + "/google/token");
		settings.setProperty("ldapUrl", "ldap://localhost:" + new LdapStandIn().start(new File("stubs/data/directory.ldif"), 0));
		settings.setProperty("ldapBindDn", "cn=scheduler,ou=Service,dc=demo,dc=example");
		settings.setProperty("ldapBindPassword", "demo-ldap-secret");
		settings.setProperty("ldapBaseDn", "dc=demo,dc=example");
		File mount = Files.createTempDirectory("paracloud").toFile();
		settings.setProperty("paracloudMountPoint", mount.getPath());
		reportApi = new ReportStandIn(mount, mongoUri, graph);
		settings.setProperty("paracloudUrl", "http://localhost:" + reportApi.start(0));
		settings.setProperty("scheduler.startDelayMillis", "0");
		File trustStore = File.createTempFile("vendor", ".p12");
		trustStore.deleteOnExit();
		settings.setProperty("vendorApiUrl", "https://localhost:"
				+ new VendorStandIn(new File("stubs/data/vendor")).start(0, trustStore) + "/api");
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", VendorStandIn.TRUST_STORE_PASSWORD);
		settings.setProperty("licenseKeyFolder", Files.createTempDirectory("license").toString());
		settings.setProperty("clientDownloadPath", Files.createTempDirectory("clients") + "/");
		File file = File.createTempFile("paracloud", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		System.setProperty(ParaMailHelperConstant.SETTINGS_FILE_PROPERTY, file.getPath());
		ParaMailHelperConstant.reload();
		new MongoTemplate(new SimpleMongoClientDatabaseFactory(mongoUri))
				.insert(Document.parse("{cloudId: 1, cloudName: 'demo', cloudCustomisableDetails: []}"), "cloud");
		context = new ClassPathXmlApplicationContext(SchedulerApplication.CONTEXTS);
	}

	/** The mails the SMTP stand-in received, one per recipient, and forgets them. */
	public static List<MimeMessage> takeMails() throws Exception {
		context();
		List<MimeMessage> mails = List.of(smtp.getReceivedMessages());
		smtp.purge();
		return mails;
	}

	/** The identity and Graph stand-in. */
	public static GraphStandIn graph() {
		context();
		return graph;
	}

	/** The portal's report API stand-in. */
	public static ReportStandIn reportApi() {
		context();
		return reportApi;
	}

	public static MongoTemplate mongo() {
		return context().getBean(MongoTemplate.class);
	}

	public static Scheduler scheduler() {
		return context().getBean(Scheduler.class);
	}

	/** Fires the job once through the scheduler and waits for it to end; returns what it threw, or null. */
	public static JobExecutionException run(JobKey key) throws Exception {
		CompletableFuture<JobExecutionException> done = new CompletableFuture<>();
		String listener = "test-" + key + System.nanoTime();
		scheduler().getListenerManager().addJobListener(new JobListener() {
			public String getName() {
				return listener;
			}

			public void jobToBeExecuted(JobExecutionContext jobContext) {
			}

			public void jobExecutionVetoed(JobExecutionContext jobContext) {
			}

			public void jobWasExecuted(JobExecutionContext jobContext, JobExecutionException exception) {
				done.complete(exception);
			}
		}, KeyMatcher.keyEquals(key));
		try {
			scheduler().triggerJob(key);
			return done.get(120, TimeUnit.SECONDS);
		} finally {
			scheduler().getListenerManager().removeJobListener(listener);
		}
	}

	/**
	 * Runs the body with a second cloud, 2, listed before cloud 1 and holding nothing, that has the
	 * job of the given isJobEnabled key switched off; cloud 2 is gone again afterwards.
	 */
	public static <T> T behindDisabledCloud(String jobKey, Callable<T> body) throws Exception {
		mongo().insert(Document.parse("{cloudId: 2, cloudName: 'off', cloudCustomisableDetails: []}"), "cloud");
		// the MongoDB stand-in lists documents by slot and reuses freed slots: if cloud 1 comes first,
		// swap the two documents' contents in place
		List<Document> clouds = mongo().findAll(Document.class, "cloud");
		if (clouds.get(0).getInteger("cloudId") == 1) {
			for (int i = 0; i < 2; i++) {
				Document other = new Document(clouds.get(1 - i));
				other.remove("_id");
				mongo().getCollection("cloud").replaceOne(new Document("_id", clouds.get(i).get("_id")), other);
			}
		}
		context().getBean(CloudConfigRegistry.class).register(2);
		ParaMailHelperConstant.getProperties().setProperty("cloud.2.job." + jobKey, "false");
		try {
			return body.call();
		} finally {
			ParaMailHelperConstant.getProperties().remove("cloud.2.job." + jobKey);
			mongo().remove(query(where("cloudId").is(2)), "cloud");
		}
	}

	/** Runs a static job, named as its class is. */
	public static JobExecutionException runStaticJob(Class<?> jobClass) throws Exception {
		String name = jobClass.getSimpleName();
		return run(new JobKey(Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Job"));
	}

	/**
	 * Stores a report_scheduler entry for cloud 1 that never fires by its cron, waits until
	 * SchedulerTimerTriger has scheduled it, runs it once and removes it again.
	 */
	public static JobExecutionException runReportJob(Document entry) throws Exception {
		entry.putIfAbsent("cloudId", 1);
		entry.putIfAbsent("cronExprestion", NEVER);
		entry.putIfAbsent("createdTimestamp", System.currentTimeMillis());
		mongo().insert(entry, "report_scheduler");
		JobKey key = new JobKey(entry.getObjectId("_id").toHexString());
		try {
			awaitJob(key, true);
			return run(key);
		} finally {
			mongo().remove(query(where("_id").is(entry.getObjectId("_id"))), "report_scheduler");
		}
	}

	/** Waits up to 40 seconds for the job to exist, or to be gone. */
	public static void awaitJob(JobKey key, boolean exists) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (scheduler().checkExists(key) != exists) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Job " + key + (exists ? " never scheduled" : " never stopped"));
			}
			Thread.sleep(200);
		}
	}
}
