/*
 * Runs the model and instance image services against rows loaded once from examples/images.sql.
 * The fixture keeps the stored PNG of model img/Shipping from getModelImage. Later tests compare
 * that PNG byte for byte with the files the generate jobs write and with the REST responses.
 * Written files are found by taking the file name from the output's imageURL and resolving it in
 * ImageUtil.OUTPUT_DIRECTORY. Pixel checks decode the image and read the blue channel at chosen
 * points. JSONP responses of the REST resources are read from the last recorded
 * pub.flow:setResponse call.
 */
package pub.monitor.process;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.HostServices;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.dto.ProcessImageDTO;
import com.wm.monitor.test.Services;
import com.wm.monitor.test.TestDatabase;
import com.wm.monitor.util.ImageUtil;
import com.wm.util.Table;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import wm.monitor.ImageData;

/** The model and instance image jobs, on examples/images.sql (a 240 x 100 PNG with three steps). */
class ImageJobsTest {
	/**
	 * SHIP has a stored image; NONE has none, and the services answer it with an empty or null
	 * image.
	 */
	static final String SHIP = "img/Shipping", NONE = "img/NoImage";
	/**
	 * Loaded once by the fixture and shared by every test, which compare against it without
	 * changing it.
	 */
	static byte[] png;

	@BeforeAll
	static void fixture() throws Exception {
		TestDatabase.ensure();
		Services.newSession();
		TestDatabase.execute(Files.readString(Path.of("examples/images.sql")));
		// Type 1 returns the stored PNG bytes; type 2 returns the SVG fragment checked in the
		// first test.
		png = (byte[]) ValuesEmulator.get(data(Services.invoke("pub.monitor.process.model:getModelImage", "modelID", SHIP, "type", "1")), "imageStream");
	}

	static IData data(IData out) {
		return (IData) ValuesEmulator.get(out, "imageData");
	}

	/** The file an image URL of the output names, in the folder the package writes to. */
	static Path file(IData imageData) {
		// Only the file name of the URL is used, so the URL's path prefix does not matter.
		return Path.of(ImageUtil.OUTPUT_DIRECTORY, Path.of(ValuesEmulator.getString(imageData, "imageURL")).getFileName().toString());
	}

	static BufferedImage image(byte[] bytes) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	static boolean dark(BufferedImage img, int x, int y) {
		// The low 8 bits of the ARGB value are the blue channel; below 80 of 255 counts as dark,
		// so white (255) never does.
		return (img.getRGB(x, y) & 0xff) < 80;
	}

	/** The text the last REST call gave as its response. */
	static String response() {
		// reduce keeps the last matching call, and get throws if the response was never set.
		return ValuesEmulator.getString(HostServices.calls().stream().filter(c -> c.name.equals("pub.flow:setResponse")).reduce((a, b) -> b).get().input, "string");
	}

	@Test
	void modelImageJobsWriteAndReturnTheStoredImagesAndCleanupRemovesThem() throws Exception {
		assertEquals("240x100", image(png).getWidth() + "x" + image(png).getHeight());
		IData svg = data(Services.invoke("pub.monitor.process.model:getModelImage", "modelID", SHIP, "type", "2", "deployVersion", "1"));
		assertTrue(new String((byte[]) ValuesEmulator.get(svg, "imageStream")).startsWith("<g id=\"steps\">"));
		// Without extra permissions the job returns type 1 and writes the stored PNG bytes
		// unchanged.
		IData generated = data(Services.invoke("pub.monitor.process.model:generateModelImage", "modelID", SHIP, "deployVersion", "1"));
		assertEquals(1, ValuesEmulator.get(generated, "type"));
		assertArrayEquals(png, Files.readAllBytes(file(generated)));
		IData detail = Services.invoke("wm.monitor.model:processModelDetail", "modelID", SHIP, "deployVersion", "1");
		assertEquals("Shipping", ValuesEmulator.get((IData) ValuesEmulator.get(detail, "modelDetails"), "modelName"));
		assertTrue(Files.exists(file(data(detail))));
		Services.invokeFile("wm.monitor.config:updateEntityPermissions", "examples/perms.xml");
		try {
			// With the permissions of perms.xml in force, the same call returns type 2; finally
			// removes them even if the call throws.
			generated = data(Services.invoke("pub.monitor.process.model:generateModelImage", "modelID", SHIP, "deployVersion", "1"));
		} finally {
			Services.invoke("wm.monitor.config:removeEntityPermissions", "entityName", "Administrators");
		}
		assertEquals(2, ValuesEmulator.get(generated, "type"));
		// The type 2 file calls callModelDetail for the model NoImage with '0'.
		assertTrue(Files.readString(file(generated)).contains("callModelDetail('" + NONE + "','0')"));
		IData none = data(Services.invoke("pub.monitor.process.model:getModelImage", "modelID", NONE));
		// For a model without a stored image the stream is null and the type is -1.
		assertEquals("null -1", ValuesEmulator.get(none, "imageStream") + " " + ValuesEmulator.get(none, "type"));
		// Generating for that model gives an empty imageData record.
		assertFalse(data(Services.invoke("pub.monitor.process.model:generateModelImage", "modelID", NONE)).getCursor().first());
		Services.invoke("wm.monitor.admin:imageCleanup");
		// The cleanup service deletes the files the generate jobs wrote.
		assertFalse(Files.exists(file(generated)));
	}

	@Test
	void instanceImageJobsAnnotateTheModelImage() throws Exception {
		IData jpg = data(Services.invoke("pub.monitor.process.instance:generateInstanceImage", "instanceID", "img-1", "imageType", "JPEG"));
		BufferedImage img = image(Files.readAllBytes(file(jpg)));
		assertFalse(dark(img, 35, 40) || dark(img, 115, 40), "the blank status icons leave the step boxes visible");
		// The image map has one row per step, three in all.
		assertEquals(3, ((Table) ValuesEmulator.get(jpg, "imageMap")).getRowCount());
		String svg = Files.readString(file(data(Services.invoke("pub.monitor.process.instance:generateInstanceImage", "instanceID", "img-1", "imageType", "SVG"))));
		// The SVG draws the P1 to P2 transition with stroke width 3; that is the transition
		// GWTLoggedTransitions reports below.
		assertTrue(svg.contains("<use xlink:href=\"#P1P2-line\" stroke-width=\"3\"/>"));
		IData details = (IData) ValuesEmulator.get(Services.invoke("rs.monitor.process.instanceDetails:_get", "instanceId", "img-1"), "instanceDetails");
		assertEquals("img/Shipping 240", ValuesEmulator.get(details, "processKey") + " " + ValuesEmulator.get(details, "width"));
		// originalImageStream holds the model image in Base64, so its width is the model's 240.
		assertEquals(240, image(Base64.getDecoder().decode(ValuesEmulator.getString(details, "originalImageStream"))).getWidth());
		details = (IData) ValuesEmulator.get(Services.invoke("rs.monitor.process.instanceDetails:_get", "instanceId", "img-2"), "instanceDetails");
		assertEquals("img-1", ValuesEmulator.get(details, "parentInstanceId"));
		// img-2 is a subprocess of img-1 on model NoImage, which has no image, so no stream is
		// returned.
		assertNull(ValuesEmulator.get(details, "originalImageStream"));
		// An unknown instance makes the service throw.
		assertThrows(Exception.class, () -> Services.invoke("pub.monitor.process.instance:generateInstanceImage", "instanceID", "img-none", "imageType", "JPEG"));
	}

	@Test
	void restResourcesGiveImagesStatusesSubprocessesAndTransitions() throws Exception {
		IData model = (IData) ValuesEmulator.get(Services.invoke("rs.monitor.process.modelImage:_get", "processKey", SHIP), "imageStream");
		assertArrayEquals(png, Base64.getDecoder().decode(ValuesEmulator.getString(model, "originalImageStream")));
		assertFalse(((IData) ValuesEmulator.get(Services.invoke("rs.monitor.process.modelImage:_get", "processKey", NONE), "imageStream")).getCursor().first());
		IData out = Services.invoke("rs.monitor.process.instanceImage:_get", "instanceId", "img-1", "processKey", SHIP);
		// The resource leaves instanceId out of its output; the image keeps the model's height of
		// 100.
		assertEquals("null 100", ValuesEmulator.get(out, "instanceId") + " " + ValuesEmulator.get((IData) ValuesEmulator.get(out, "imageStream"), "height"));
		assertThrows(Exception.class, () -> Services.invoke("rs.monitor.process.instanceImage:_get", "instanceId", "img-none"));
		Services.invoke("rs.monitor.process.GWTStepStatus:_get", "instanceId", "img-1", "modelId", SHIP, "deploymentVersion", "1", "callback", "cb");
		assertTrue(response().contains("{\"stepId\":\"P1\",\"status\":2}") && response().contains("{\"stepId\":\"P2\",\"status\":4}"));
		Services.invoke("rs.monitor.process.GWTSubprocessInstanceInfo:_get", "instanceId", "img-1", "modelId", SHIP, "deploymentVersion", "1", "callback", "cb");
		assertTrue(response().contains("cb({imageMap:[{\"modelId\":\"img/NoImage\",\"instanceId\":\"img-2\",\"deployVersion\":\"1\",\"stepId\":\"P1\"}]})"));
		Services.invoke("rs.monitor.process.GWTLoggedTransitions:_get", "instanceId", "img-1", "callback", "cb();x");
		// The callback "cb();x" comes back as "cbx": the characters "();" are dropped from the
		// name.
		assertTrue(response().contains("cbx({transitions:[{\"src\":\"P1\",\"tgt\":\"P2\"}]})"));
	}

	@Test
	void statusesGetTheirIconsAtTheStepBoundsAndImagesTheirCropCoordinates() throws Exception {
		// a second iteration: the steps of the first are shown greyed, the running one as running
		TestDatabase.execute("INSERT INTO PRA_PROCESS_RECENT (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS) VALUES ('img-3', 2, 'img/Shipping', '1', 1);\n"
				+ "INSERT INTO PRA_PROCESS (INSTANCEID, INSTANCEITERATION, PROCESSKEY, MODELVERSION, STATUS) VALUES ('img-3', 1, 'img/Shipping', '1', 4), ('img-3', 2, 'img/Shipping', '1', 1);\n"
				+ "INSERT INTO PRA_PROCESS_STEP (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, AUDITTIMESTAMP) VALUES"
				+ " ('img-3', 1, 'P1', 1, 2, 1), ('img-3', 1, 'P2', 1, 4, 2), ('img-3', 2, 'P3', 1, 1, 3)");
		// Iteration 1's steps P1 and P2 get grey succeeded and failed icons, and iteration 2's
		// running P3 gets the plain running icon.
		String svg = Files.readString(file(data(Services.invoke("pub.monitor.process.instance:generateInstanceImage", "instanceID", "img-3", "imageType", "SVG"))));
		// The three icons sit 80 pixels apart (x 39, 119 and 199), each 30 by 30 at y 35.
		assertTrue(svg.contains("<image x=\"39\" y=\"35\" height=\"30\" width=\"30\" xlink:href=\"/WmMonitor/images/20.status.succeeded.grey.gif\"/>"));
		assertTrue(svg.contains("<image x=\"119\" y=\"35\" height=\"30\" width=\"30\" xlink:href=\"/WmMonitor/images/20.status.failed.grey.gif\"/>"));
		assertTrue(svg.contains("<image x=\"199\" y=\"35\" height=\"30\" width=\"30\" xlink:href=\"/WmMonitor/images/20.status.running.gif\"/>"));
		// the instance image of the REST resources puts the (blank) icon 9 pixels right of the step's corner
		IData out = (IData) ValuesEmulator.get(Services.invoke("rs.monitor.process.instanceImage:_get", "instanceId", "img-1"), "imageStream");
		BufferedImage img = image(Base64.getDecoder().decode(ValuesEmulator.getString(out, "originalImageStream")));
		// These points are also 80 pixels apart and stay light because the icons are blank.
		assertFalse(dark(img, 55, 45) || dark(img, 135, 45));
		// Builds a stored-image record by hand: the PNG with its 240 by 100 size.
		IData stored = IDataFactory.create(new Object[][] { { "width", 240 }, { "height", 100 }, { "imageByteArray", png } });
		ProcessImageDTO dto = new ImageData().getImageData(stored, true, true);
		// The crop size is the image size less the start corner: 240 - 29 = 211 and 100 - 39 = 61;
		// the end corner 220,70 is reported separately.
		assertEquals("29,39 220,70 211x61", dto.getxCoordinateStart() + "," + dto.getyCoordinateStart() + " " + dto.getxCoordinateEnd() + ","
				+ dto.getyCoordinateEnd() + " " + dto.getWidth() + "x" + dto.getHeight());
		assertEquals(211, image(dto.getImageBytes()).getWidth());
	}
}
