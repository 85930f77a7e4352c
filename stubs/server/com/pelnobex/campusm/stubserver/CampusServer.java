/*
 * Stand-in for the campus server, which can't be had here: a small working replacement that tests
 * and the start run start in-process on the port of the app's shipped baseURL (localhost). It
 * answers the services the app calls from campus.xml beside it, hands out a personId to each new
 * person, and serves the plain files under files/.
 */
package com.pelnobex.campusm.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CampusServer {
	private static final String DIR = "stubs/server/";
	private static CampusServer running;

	private final Element data;
	private final Map<String, String[]> people = new ConcurrentHashMap<String, String[]>();

	private CampusServer(int port, String path) throws Exception {
		data = new SAXReader().read(new File(DIR + "campus.xml")).getRootElement();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(path, this::service);
		server.createContext("/files/", this::file);
		server.start();
	}

	/** Starts the server once, where the app's shipped baseURL points. */
	public static synchronized void start() throws Exception {
		if (running == null) {
			Properties defaults = new Properties();
			try (FileInputStream in = new FileInputStream("src/main/res/raw/defaults.properties")) {
				defaults.load(in);
			}
			URI base = URI.create(defaults.getProperty("baseURL"));
			running = new CampusServer(base.getPort(), base.getPath() + "/");
		}
	}

	private void service(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Element response = DocumentHelper.createElement(name + "Response");
		try {
			Element request = DocumentHelper.parseText(
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getRootElement();
			answer(name, request, response);
		} catch (Exception e) {
			Element status = response.addElement("returnStatus");
			status.addElement("type").setText("E");
			status.addElement("desc").setText(String.valueOf(e.getMessage()));
		}
		send(exchange, "text/xml", response.asXML().getBytes(StandardCharsets.UTF_8));
	}

	private void answer(String name, Element request, Element response) throws Exception {
		String profileId = request.elementText("profileId");
		switch (name) {
		case "listProfiles":
			response.add(data.element("profileGroups").createCopy());
			response.addElement("profilesLastUpdated").setText(data.elementText("profilesLastUpdated"));
			break;
		case "registerPerson":
			if (profile(profileId) == null) {
				throw new Exception("Unknown profile " + profileId);
			}
			String personId = "P" + (people.size() + 1001);
			String password = UUID.randomUUID().toString();
			people.put(personId, new String[] { password, profileId });
			response.addElement("personId").setText(personId);
			response.addElement("password").setText(password);
			break;
		case "getCurrentProfile":
			String[] person = people.get(String.valueOf(request.elementText("personId")));
			if (person == null || !person[0].equals(request.elementText("password"))) {
				throw new Exception("Unknown person");
			}
			response.addElement("profileId").setText(person[1]);
			break;
		case "startup":
			for (Element startup : data.elements("startup")) {
				if ((" " + startup.attributeValue("profiles") + " ").contains(" " + profileId + " ")) {
					for (Element e : startup.elements()) {
						response.add(e.createCopy());
					}
				}
			}
			for (Element language : data.elements("language")) {
				if (language.attributeValue("profile").equals(profileId)) {
					response.add(language.createCopy("languageStrings"));
				}
			}
			if (response.elements().isEmpty()) {
				throw new Exception("Unknown profile " + profileId);
			}
			break;
		default:
			throw new Exception("Unknown service " + name);
		}
	}

	private Element profile(String profileId) {
		for (Element group : data.element("profileGroups").elements()) {
			for (Element profile : group.element("profiles").elements()) {
				if (profile.elementText("id").equals(profileId)) {
					return profile;
				}
			}
		}
		return null;
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(DIR + exchange.getRequestURI().getPath().substring(1));
		if (file.isFile() && !exchange.getRequestURI().getPath().contains("..")) {
			send(exchange, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
