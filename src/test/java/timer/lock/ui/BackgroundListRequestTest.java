/*
 * Checks the two GetAppsData SOAP calls that AppBackgroundLoader.loadAppBackgrounds sends, and the
 * BackgroundItems it builds from the reply. A local HttpServer is reached through the JVM's http
 * proxy properties. For each request it records the method, URI and SOAPAction, keeps the
 * GetAppsData element from the parsed body, and answers with the same two file names. After the
 * loader returns, the test checks the request order, the fields of each call, and the paths built
 * from the names.
 */
package timer.lock.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import model.BackgroundItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import velrezo.applock.TimeBackGroundsActivity;

/** Issue 12: the GetAppsData calls AppBackgroundLoader sends through the ksoap2 stand-in, and their reply. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundListRequestTest {

	/**
	 * A new folder for each test serves as TimeBackGroundsActivity.backgroundDir.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soap:Body><GetAppsDataResponse xmlns=\"GetAppsData\"><GetAppsDataResult><string>night.sky.png</string>"
			+ "<string>sea.jpg</string></GetAppsDataResult></GetAppsDataResponse></soap:Body></soap:Envelope>";

	@Test
	public void getAppsDataAsksForThumbsThenBackgroundsAndListsTheNames() throws Exception {
		List<String> targets = new ArrayList<>();
		List<Element> calls = new ArrayList<>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Port 0 lets the system choose a free port, which is read back for the proxy setting.
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/", exchange -> {
			try {
				// Through a proxy the request line carries an absolute URI, so each recorded
				// target includes the service's full address.
				targets.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("SOAPAction"));
				Element body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()))
						.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
				calls.add((Element) body.getElementsByTagNameNS("GetAppsData", "GetAppsData").item(0));
				byte[] reply = REPLY.getBytes(UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			} catch (Exception e) {
				// A request that fails to parse gets status 500 with no body (length -1), so the
				// loader receives an error reply.
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		service.start();
		// These properties send the loader's plain HTTP requests to the local server instead of to
		// the named host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + service.getAddress().getPort());
		TimeBackGroundsActivity.backgroundDir = tmp.newFolder().getPath();
		ArrayList<BackgroundItem> items;
		try {
			items = new AppBackgroundLoader().loadAppBackgrounds(Robolectric.buildActivity(Activity.class).get());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			service.stop(0);
		}

		String target = "POST http://apps.appdata-service.example/AppDataAccessService.asmx?WSDL GetAppsData/GetAppsData";
		// Both calls share the endpoint and the SOAPAction; only FolderName tells them apart, with
		// Thumb asked for first.
		assertEquals(List.of(target, target), targets);
		assertEquals("Thumb", text(calls.get(0), "FolderName"));
		assertEquals("Background", text(calls.get(1), "FolderName"));
		for (Element call : calls) {
			assertEquals("timer.lock.private", text(call, "PackageId"));
			assertEquals("name", text(call, "CallActionName"));
			// UserId and Password are checked for presence only, not for their values.
			assertEquals(1, call.getElementsByTagNameNS("GetAppsData", "UserId").getLength());
			assertEquals(1, call.getElementsByTagNameNS("GetAppsData", "Password").getLength());
		}

		String server = "http://apps.appdata-service.example/admin/apps/timer.lock.private/";
		assertEquals(2, items.size());
		// Each returned name gives a Background path and a Thumb thumbnail under the same folder
		// for the app.
		assertEquals(server + "Background/night.sky.png", items.get(0).path);
		assertEquals(server + "Thumb/night.sky.png", items.get(0).thumbnail);
		assertEquals(server + "Background/sea.png", items.get(1).path);
	}

	/**
	 * Returns the text of the first element with this local name in the "GetAppsData" namespace; a
	 * missing element throws a NullPointerException.
	 */
	static String text(Element call, String name) {
		return call.getElementsByTagNameNS("GetAppsData", name).item(0).getTextContent();
	}
}
