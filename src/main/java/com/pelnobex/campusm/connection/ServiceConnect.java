package com.pelnobex.campusm.connection;

import com.pelnobex.campusm.cmApp;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Calls one service of the campus server: POSTs the XML payload to url and turns the answer into
 * maps. A leaf is its text, an element with children a HashMap of them, and an element whose two
 * or more children share one name an ArrayList of them.
 */
public class ServiceConnect {
	public cmApp app;
	public Document dom4jpayload;
	public String url;

	public HashMap<String, Object> callService() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(dom4jpayload.asXML().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			try {
				return toMap(new SAXReader().read(in).getRootElement());
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static HashMap<String, Object> toMap(Element element) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Element child : element.elements()) {
			map.put(child.getName(), toValue(child));
		}
		return map;
	}

	private static Object toValue(Element element) {
		List<Element> children = element.elements();
		if (children.isEmpty()) {
			return element.getText();
		}
		if (children.size() > 1 && element.elements(children.get(0).getName()).size() == children.size()) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Element child : children) {
				list.add(toValue(child));
			}
			return list;
		}
		return toMap(element);
	}

	/**
	 * The entries of a list element of an answer: a lone entry comes as a HashMap of one child, and
	 * an empty or missing element as nothing.
	 */
	public static ArrayList<Object> list(Object node) {
		if (node instanceof ArrayList) {
			return (ArrayList<Object>) node;
		}
		if (node instanceof HashMap) {
			return new ArrayList<Object>(((HashMap<String, Object>) node).values());
		}
		return new ArrayList<Object>();
	}
}
