/*
 * Stand-in for the app's own REST server (the API that UserService, ConversationService,
 * RestClient, MediaClient and ProfilePictureRequest call) and for the geocoding JSON API that
 * GeocodingService calls. It runs in-process on a free port of this machine (JDK HTTP server),
 * keeps its state in memory and starts each time from seed.json beside this class.
 */
package com.cybetor.telefiket.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * {@link #start()} gives a server with a fresh seed and points the app's URL settings at it. The
 * port is bound once per class loader and kept, because RestClient reads its setting once, when
 * it loads; each start() replaces the state behind that port.
 */
public class StubServer {
	/** The settings that RestClient and GeocodingService read their URLs from. */
	public static final String API_URL_PROPERTY = "talk4fun.api.url";
	public static final String GEOCODING_URL_PROPERTY = "talk4fun.geocoding.url";

	// ErrorCode values of the {"Message", "ErrorCode"} body of 4xx answers; the app logs out on
	// 16 (account deleted) and 17 (account barred).
	private static final int INVALID = 1, EMAIL_TAKEN = 2, NOT_FOUND = 3, NO_CREDITS = 4,
			BLOCKED = 5, WRONG_LOGIN = 10, ACCOUNT_GONE = 16, ACCOUNT_BARRED = 17;
	private static final String BOTH = "Male, Female", VIDEO_CALL = "application/video-call";
	private static final long ONLINE_MILLIS = 10 * 60 * 1000;

	private static HttpServer sHttpServer;
	private static volatile StubServer sCurrent;

	private final String mBaseUrl;
	private final JsonObject mSeed;
	private String mLatestAppVersion;
	private int mVideoCallMaxSeconds;
	private final Map<String, User> mUsers = new LinkedHashMap<>();
	private final Map<String, Item> mMedia = new HashMap<>();
	private final List<Msg> mMessages = new ArrayList<>();
	private final Map<String, String[]> mDevices = new HashMap<>(); // id: {user id, registration id}
	private final Map<String, String[]> mReceipts = new HashMap<>(); // token: {user id, transaction id, time}
	private final List<JsonObject> mAbuseReports = new ArrayList<>();
	private final Random mRandom = new Random();
	private int mNextId = 1;

	private static class User {
		String id, email, password, displayName, gender, preference, countryCode, city, textPresentation;
		Integer yearOfBirth;
		double latitude, longitude;
		boolean publicProfile, barred, deleted;
		int credits;
		long lastSeen;
		String picture, presentation; // media ids
		final List<String> media = new ArrayList<>(); // additional media ids
		final Set<String> blocked = new HashSet<>();
	}

	private static class Item {
		String id, owner, contentType, preview;
		byte[] bytes;
		int width, height;
	}

	private static class Msg {
		String id, from, to, mediaId;
		JsonObject inlineMedia; // text and video-call media live in the message
		long time;
		boolean read;
		final Set<String> hiddenFor = new HashSet<>();
	}

	private static class Failure extends RuntimeException {
		final int status, code;

		Failure(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static class Answer {
		final int status;
		final String type;
		final byte[] bytes;

		Answer(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	private static final Answer NO_CONTENT = new Answer(204, null, null);

	public static synchronized StubServer start() throws IOException {
		System.setProperty("java.awt.headless", "true");
		if (sHttpServer == null) {
			sHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sHttpServer.createContext("/", exchange -> sCurrent.handle(exchange));
			sHttpServer.start();
		}
		sCurrent = new StubServer("http://127.0.0.1:" + sHttpServer.getAddress().getPort());
		System.setProperty(API_URL_PROPERTY, sCurrent.mBaseUrl);
		System.setProperty(GEOCODING_URL_PROPERTY, sCurrent.mBaseUrl + "/geocode/json");
		return sCurrent;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	/** The longest a call may last; the seed's VideoCallMaxMinutes gives the first value. */
	public synchronized void setVideoCallMaxSeconds(int seconds) {
		mVideoCallMaxSeconds = seconds;
	}

	/** Apps older than this version get the update suggestion; the seed gives the first value. */
	public synchronized void setLatestAppVersion(String version) {
		mLatestAppVersion = version;
	}

	private StubServer(String baseUrl) throws IOException {
		mBaseUrl = baseUrl;
		try (Reader reader = new InputStreamReader(StubServer.class.getResourceAsStream("seed.json"), UTF_8)) {
			mSeed = JsonParser.parseReader(reader).getAsJsonObject();
		}
		mLatestAppVersion = str(mSeed, "LatestAppVersion");
		mVideoCallMaxSeconds = mSeed.get("VideoCallMaxMinutes").getAsInt() * 60;
		long now = System.currentTimeMillis();
		for (JsonElement element : mSeed.getAsJsonArray("Users")) {
			JsonObject seed = element.getAsJsonObject();
			User user = newUser(seed);
			JsonObject town = null;
			for (JsonElement t : mSeed.getAsJsonArray("Towns"))
				if (str(t.getAsJsonObject(), "Name").equals(str(seed, "Town")))
					town = t.getAsJsonObject();
			user.city = address(town);
			user.countryCode = str(town, "CountryCode").toLowerCase(Locale.ROOT);
			user.latitude = town.get("Latitude").getAsDouble();
			user.longitude = town.get("Longitude").getAsDouble();
			user.barred = bool(seed, "Barred");
			user.lastSeen = bool(seed, "Online") ? now : 0;
			if (seed.has("Pictures"))
				for (JsonElement colour : seed.getAsJsonArray("Pictures"))
					addToProfile(user, store(user.id, "image/jpeg", jpeg(solid(Color.decode(colour.getAsString()), 480, 640))));
		}
		for (JsonElement element : mSeed.getAsJsonArray("Messages")) {
			JsonObject seed = element.getAsJsonObject();
			Msg message = new Msg();
			message.id = nextId();
			message.from = live(str(seed, "From")).id;
			message.to = live(str(seed, "To")).id;
			message.inlineMedia = new JsonObject();
			message.inlineMedia.addProperty("ContentType", "text/plain");
			message.inlineMedia.addProperty("MediaId", nextId());
			message.inlineMedia.addProperty("Text", str(seed, "Text"));
			message.time = now - seed.get("MinutesAgo").getAsLong() * 60 * 1000;
			message.read = bool(seed, "IsRead");
			mMessages.add(message);
		}
		mMessages.sort((a, b) -> Long.compare(a.time, b.time));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String method = exchange.getRequestMethod();
			if ("PATCH".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override")))
				method = "PATCH";
			String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			Matcher version = Pattern.compile("Talk4fun/([0-9.]+)").matcher(userAgent == null ? "" : userAgent);
			if (version.find() && isOlder(version.group(1), mLatestAppVersion))
				exchange.getResponseHeaders().set("X-TFF-Suggest-Update", mLatestAppVersion);
			List<String> path = new ArrayList<>();
			for (String segment : exchange.getRequestURI().getRawPath().split("/"))
				if (!segment.isEmpty())
					path.add(URLDecoder.decode(segment, UTF_8));
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null)
				for (String pair : rawQuery.split("&")) {
					int i = pair.indexOf('=');
					if (i > 0)
						query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
				}
			answer = route(exchange, method + " /" + String.join("/", path), path, query, body);
		} catch (Failure failure) {
			JsonObject error = new JsonObject();
			error.addProperty("Message", failure.getMessage());
			error.addProperty("ErrorCode", failure.code);
			answer = json(failure.status, error);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			JsonObject error = new JsonObject();
			error.addProperty("Message", String.valueOf(ex));
			answer = json(500, error);
		}
		if (answer.type != null)
			exchange.getResponseHeaders().set("Content-Type", answer.type);
		boolean hasBody = answer.bytes != null && answer.bytes.length > 0;
		exchange.sendResponseHeaders(answer.status, hasBody ? answer.bytes.length : -1);
		if (hasBody)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.bytes);
			}
		exchange.close();
	}

	private Answer route(HttpExchange exchange, String request, List<String> p, Map<String, String> query, byte[] body) {
		// Calls that need no login: parameters, flags, geocoding, new accounts, password resets
		// and media (MediaClient sends no credentials).
		if (request.equals("GET /parameters")) {
			JsonObject parameters = new JsonObject();
			parameters.add("VideoCallCost", mSeed.get("VideoCallCost"));
			parameters.add("VideoCallMaxMinutes", mSeed.get("VideoCallMaxMinutes"));
			return json(200, parameters);
		}
		if (request.matches("GET /flags/[A-Za-z]{2}"))
			return new Answer(200, "image/png", png(solid(Color.getHSBColor(p.get(1).toLowerCase(Locale.ROOT).hashCode() % 360 / 360f, 0.6f, 0.8f), 24, 16)));
		if (request.equals("GET /geocode/json"))
			return json(200, geocode(query));
		if (request.equals("POST /users"))
			return json(200, createAccount(object(body)));
		if (request.matches("POST /users/[^/]+/reset_password")) {
			resetPassword(p.get(1));
			return NO_CONTENT;
		}
		if (request.matches("GET /media/[^/]+"))
			return picture(item(p.get(1)), query.get("squaresize"));
		if (request.matches("GET /media/[^/]+/content")) {
			Item item = item(p.get(1));
			return new Answer(200, mime(item.contentType), item.bytes);
		}

		User self = login(exchange.getRequestHeaders().getFirst("Authorization"));
		if (request.equals("GET /users/self"))
			return json(200, profile(self, self, true));
		if (request.equals("PUT /users/self"))
			return json(200, updateSelf(self, object(body)));
		if (request.equals("DELETE /users/self")) {
			self.deleted = true;
			mDevices.values().removeIf(device -> device[0].equals(self.id));
			return NO_CONTENT;
		}
		if (request.equals("GET /users"))
			return json(200, search(self, query));
		if (request.equals("POST /users/self/blocked")) {
			self.blocked.add(user(str(object(body), "UserId")).id);
			return NO_CONTENT;
		}
		if (request.equals("POST /users/self/devices"))
			return json(200, registerDevice(self, str(object(body), "RegistrationId")));
		if (request.matches("DELETE /users/self/devices/[^/]+")) {
			String[] device = mDevices.get(p.get(3));
			if (device == null || !device[0].equals(self.id))
				throw new Failure(404, NOT_FOUND, "There is no such device.");
			mDevices.remove(p.get(3));
			return NO_CONTENT;
		}
		if (request.equals("POST /users/self/media")) {
			Item item = own(self, object(body));
			if (!item.id.equals(self.picture) && !self.media.contains(item.id))
				addToProfile(self, item);
			return json(200, profile(self, self, true));
		}
		if (request.equals("PUT /users/self/profile_picture"))
			return json(200, setProfilePicture(self, own(self, object(body))));
		if (request.equals("PUT /users/self/presentation")) {
			Item item = own(self, object(body));
			if (!mime(item.contentType).startsWith("audio/"))
				throw new Failure(400, INVALID, "A presentation must be audio.");
			self.presentation = item.id;
			return json(200, profile(self, self, true));
		}
		if (request.matches("GET /users/[^/]+"))
			return json(200, profile(user(p.get(1)), self, true));
		if (request.matches("GET /users/[^/]+/messages"))
			return json(200, conversation(self, p.get(1)));
		if (request.matches("DELETE /users/[^/]+/messages")) {
			for (Msg message : mMessages)
				if (between(message, self.id, p.get(1)))
					message.hiddenFor.add(self.id);
			return NO_CONTENT;
		}
		if (request.equals("POST /abuse"))
			return json(200, reportAbuse(self, object(body)));
		if (request.equals("POST /media"))
			return json(200, media(store(self.id, exchange.getRequestHeaders().getFirst("Content-Type"), body).id));
		if (request.matches("DELETE /media/[^/]+")) {
			removeMedia(self, item(p.get(1)));
			return NO_CONTENT;
		}
		if (request.equals("POST /messages"))
			return json(200, message(send(self, object(body))));
		if (request.matches("GET /messages/[^/]+"))
			return json(200, message(message(self, p.get(1))));
		if (request.matches("PATCH /messages/[^/]+")) {
			updateMessage(self, message(self, p.get(1)), object(body));
			return NO_CONTENT;
		}
		if (request.equals("GET /conversations"))
			return json(200, conversations(self));
		if (request.equals("POST /google_receipts"))
			return json(200, registerReceipt(self, object(body)));
		throw new Failure(404, NOT_FOUND, "No such resource: " + request);
	}

	// Users

	private User login(String authorization) {
		String email = "", password = "";
		try {
			String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), UTF_8);
			email = credentials.substring(0, credentials.indexOf(':'));
			password = credentials.substring(credentials.indexOf(':') + 1);
		} catch (RuntimeException noOrBadHeader) {
			// Answered as a wrong login below.
		}
		User user = live(email);
		if (user != null && user.password.equals(password)) {
			if (user.barred)
				throw new Failure(403, ACCOUNT_BARRED, "This account has been barred.");
			user.lastSeen = System.currentTimeMillis();
			return user;
		}
		for (User gone : mUsers.values())
			if (gone.deleted && gone.email.equalsIgnoreCase(email) && gone.password.equals(password))
				throw new Failure(403, ACCOUNT_GONE, "This account has been deleted.");
		throw new Failure(401, WRONG_LOGIN, "Wrong e-mail address or password.");
	}

	private User live(String email) {
		for (User user : mUsers.values())
			if (!user.deleted && user.email.equalsIgnoreCase(email))
				return user;
		return null;
	}

	private User user(String id) {
		User user = id == null ? null : mUsers.get(id);
		if (user == null || user.deleted)
			throw new Failure(404, NOT_FOUND, "There is no such user.");
		return user;
	}

	private User newUser(JsonObject fields) {
		String email = str(fields, "Email"), password = str(fields, "Password");
		if (email == null || email.isEmpty() || password == null || password.isEmpty())
			throw new Failure(400, INVALID, "An e-mail address and a password are needed.");
		if (live(email) != null)
			throw new Failure(409, EMAIL_TAKEN, "There is already an account with this e-mail address.");
		User user = new User();
		user.id = nextId();
		user.email = email;
		user.password = password;
		edit(user, fields);
		mUsers.put(user.id, user);
		return user;
	}

	private JsonObject createAccount(JsonObject fields) {
		User user = newUser(fields);
		user.lastSeen = System.currentTimeMillis();
		return profile(user, user, true);
	}

	/** Sets the fields a profile edit sends (EditProfileActivity sends them all, every time). */
	private static void edit(User user, JsonObject fields) {
		user.displayName = str(fields, "DisplayName");
		user.gender = str(fields, "Gender");
		user.preference = str(fields, "Preference");
		user.city = str(fields, "City");
		user.countryCode = str(fields, "CountryCode");
		user.latitude = fields.has("Latitude") ? fields.get("Latitude").getAsDouble() : 0;
		user.longitude = fields.has("Longitude") ? fields.get("Longitude").getAsDouble() : 0;
		user.yearOfBirth = fields.has("YearOfBirth") ? fields.get("YearOfBirth").getAsInt() : null;
		user.publicProfile = bool(fields, "PublicProfile");
		user.textPresentation = str(fields, "TextPresentation");
	}

	private JsonObject updateSelf(User self, JsonObject fields) {
		String email = str(fields, "Email"), password = str(fields, "Password");
		if (email != null && !email.equalsIgnoreCase(self.email) && live(email) != null)
			throw new Failure(409, EMAIL_TAKEN, "There is already an account with this e-mail address.");
		if (email != null)
			self.email = email;
		if (password != null)
			self.password = password;
		edit(self, fields);
		return profile(self, self, true);
	}

	/** There is no mail here: the new password is printed where a mail would have gone. */
	private void resetPassword(String email) {
		User user = live(email);
		if (user == null)
			throw new Failure(404, NOT_FOUND, "There is no account with this e-mail address.");
		user.password = "Tf" + (100000 + mRandom.nextInt(900000));
		System.out.println("StubServer: mail to " + user.email + ": your new password is " + user.password);
	}

	/** The public profile of others, with the e-mail, credits and position only for oneself. */
	private JsonObject profile(User user, User viewer, boolean withMedia) {
		JsonObject o = new JsonObject();
		o.addProperty("Href", mBaseUrl + "/users/" + user.id);
		o.addProperty("MessagesHref", mBaseUrl + "/users/" + user.id + "/messages");
		o.addProperty("UserId", user.id);
		o.addProperty("DisplayName", user.displayName);
		o.addProperty("Gender", user.gender);
		o.addProperty("Preference", user.preference);
		o.addProperty("CountryCode", user.countryCode);
		o.addProperty("City", user.city);
		o.addProperty("YearOfBirth", user.yearOfBirth);
		o.addProperty("TextPresentation", user.textPresentation);
		o.addProperty("Online", System.currentTimeMillis() - user.lastSeen < ONLINE_MILLIS);
		o.add("ProfilePicture", media(user.picture));
		o.add("Presentation", media(user.presentation));
		if (withMedia) {
			JsonArray media = new JsonArray();
			for (String id : user.media)
				media.add(media(id));
			o.add("AdditionalMedia", media);
		}
		if (user == viewer) {
			o.addProperty("Email", user.email);
			o.addProperty("NumCredits", user.credits);
			o.addProperty("PublicProfile", user.publicProfile);
			o.addProperty("Latitude", user.latitude);
			o.addProperty("Longitude", user.longitude);
		}
		return o;
	}

	/** The mingle search, with the parameters of MingleFilter.toString. */
	private JsonArray search(User self, Map<String, String> query) {
		int count = Integer.parseInt(query.getOrDefault("count", "100"));
		String gender = query.get("gender"), preference = query.get("preference");
		String countryCode = query.get("countrycode"), name = query.get("displayname");
		String[] ages = query.getOrDefault("age", "-").split("-", -1);
		int minAge = ages[0].isEmpty() ? 0 : Integer.parseInt(ages[0]);
		int maxAge = ages[1].isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(ages[1]);
		double radius = Double.parseDouble(query.getOrDefault("radius", "0"));
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		JsonArray result = new JsonArray();
		for (User user : mUsers.values()) {
			if (result.size() >= count)
				break;
			if (user == self || user.deleted || user.barred || !user.publicProfile
					|| user.blocked.contains(self.id) || self.blocked.contains(user.id)
					|| (gender != null && !gender.equalsIgnoreCase(user.gender))
					|| (preference != null && !preference.equalsIgnoreCase(user.preference) && !BOTH.equals(user.preference))
					|| (query.containsKey("age") && (user.yearOfBirth == null
						|| thisYear - user.yearOfBirth < minAge || thisYear - user.yearOfBirth > maxAge))
					|| (countryCode != null && !countryCode.equalsIgnoreCase(user.countryCode))
					|| (radius > 0 && distanceKm(Double.parseDouble(query.get("latitude")),
						Double.parseDouble(query.get("longitude")), user.latitude, user.longitude) > radius)
					|| (name != null && (user.displayName == null
						|| !user.displayName.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))))
				continue;
			result.add(profile(user, self, false));
		}
		return result;
	}

	private JsonObject registerDevice(User self, String registrationId) {
		if (registrationId == null)
			throw new Failure(400, INVALID, "A device needs a registration id.");
		String id = null;
		for (Map.Entry<String, String[]> device : mDevices.entrySet())
			if (device.getValue()[1].equals(registrationId))
				id = device.getKey();
		if (id == null)
			id = nextId();
		// A registration id on record keeps its device; it moves to the caller if another user had it.
		mDevices.put(id, new String[] { self.id, registrationId });
		JsonObject device = new JsonObject();
		device.addProperty("Href", mBaseUrl + "/users/self/devices/" + id);
		device.addProperty("RegistrationId", registrationId);
		return device;
	}

	private JsonObject reportAbuse(User self, JsonObject fields) {
		User abuser = user(fields.has("Abuser") ? str(fields.getAsJsonObject("Abuser"), "UserId") : null);
		JsonObject report = new JsonObject();
		report.addProperty("AbuseReportId", nextId());
		report.add("Abuser", profile(abuser, self, false));
		report.addProperty("Comment", str(fields, "Comment"));
		report.addProperty("ReporterUserId", self.id);
		mAbuseReports.add(report);
		return report;
	}

	// Media

	/** Keeps an upload; the content type keeps its parameters (as "; source=talking-emoji"). */
	private Item store(String owner, String contentType, byte[] bytes) {
		Item item = new Item();
		item.id = UUID.randomUUID().toString();
		item.owner = owner;
		item.contentType = contentType;
		item.bytes = bytes;
		String mime = mime(contentType);
		if (mime.startsWith("image/")) {
			BufferedImage image = decode(bytes);
			item.width = image.getWidth();
			item.height = image.getHeight();
		} else if (mime.startsWith("video/")) {
			item.preview = store(owner, "image/jpeg", videoFrame(bytes)).id;
		} else if (!mime.startsWith("audio/")) {
			throw new Failure(415, INVALID, "Media of type " + mime + " can't be kept.");
		}
		mMedia.put(item.id, item);
		return item;
	}

	private JsonObject media(String id) {
		Item item = id == null ? null : mMedia.get(id);
		if (item == null)
			return null;
		JsonObject o = new JsonObject();
		o.addProperty("Href", mBaseUrl + "/media/" + item.id);
		o.addProperty("MediaId", item.id);
		o.addProperty("ContentType", item.contentType);
		o.addProperty("ContentHref", mBaseUrl + "/media/" + item.id + "/content");
		if (mime(item.contentType).startsWith("image/")) {
			JsonObject dimensions = new JsonObject();
			dimensions.addProperty("Width", item.width);
			dimensions.addProperty("Height", item.height);
			o.add("Dimensions", dimensions);
		}
		o.add("Preview", media(item.preview));
		return o;
	}

	private Item item(String id) {
		Item item = mMedia.get(id);
		if (item == null)
			throw new Failure(404, NOT_FOUND, "There is no such media.");
		return item;
	}

	/** The uploaded media that a request body names by MediaId, which must be the caller's. */
	private Item own(User self, JsonObject media) {
		Item item = mMedia.get(str(media, "MediaId"));
		if (item == null || !item.owner.equals(self.id))
			throw new Failure(404, NOT_FOUND, "There is no such media.");
		return item;
	}

	/** The first picture of a profile becomes its profile picture. */
	private static void addToProfile(User user, Item item) {
		if (user.picture == null && mime(item.contentType).startsWith("image/"))
			user.picture = item.id;
		else
			user.media.add(item.id);
	}

	/** The old profile picture takes the place of the new one among the additional media. */
	private JsonObject setProfilePicture(User self, Item item) {
		if (!mime(item.contentType).startsWith("image/"))
			throw new Failure(400, INVALID, "A profile picture must be a picture.");
		if (!item.id.equals(self.picture)) {
			int i = self.media.indexOf(item.id);
			if (i >= 0)
				self.media.remove(i);
			if (self.picture != null)
				self.media.add(Math.max(i, 0), self.picture);
			self.picture = item.id;
		}
		return profile(self, self, true);
	}

	private void removeMedia(User self, Item item) {
		if (!item.owner.equals(self.id))
			throw new Failure(404, NOT_FOUND, "There is no such media.");
		self.media.remove(item.id);
		if (item.id.equals(self.picture))
			self.picture = null;
		if (item.id.equals(self.presentation))
			self.presentation = null;
		for (Msg message : mMessages)
			if (item.id.equals(message.mediaId))
				return; // still shown in a chat
		mMedia.remove(item.id);
		if (item.preview != null)
			mMedia.remove(item.preview);
	}

	/** The content as uploaded, or with squaresize the picture (a video's preview) cropped square and scaled. */
	private Answer picture(Item item, String squareSize) {
		if (squareSize == null)
			return new Answer(200, mime(item.contentType), item.bytes);
		int size;
		try {
			size = Integer.parseInt(squareSize);
		} catch (NumberFormatException ex) {
			size = 0;
		}
		if (size < 1 || size > 1000)
			throw new Failure(400, INVALID, "squaresize must be from 1 to 1000.");
		BufferedImage image = decode(item.preview != null ? mMedia.get(item.preview).bytes : item.bytes);
		int side = Math.min(image.getWidth(), image.getHeight());
		int x = (image.getWidth() - side) / 2, y = (image.getHeight() - side) / 2;
		BufferedImage square = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = square.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, size, size, x, y, x + side, y + side, null);
		g.dispose();
		return new Answer(200, "image/jpeg", jpeg(square));
	}

	/** The first frame, taken by ffmpeg; a plain grey picture when ffmpeg finds none. */
	private static byte[] videoFrame(byte[] video) {
		File in = null, out = null;
		try {
			in = File.createTempFile("stubserver", ".video");
			out = File.createTempFile("stubserver", ".jpg");
			Files.write(in.toPath(), video);
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-i", in.getPath(),
					"-frames:v", "1", "-f", "image2", out.getPath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (ffmpeg.waitFor(60, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0 && out.length() > 0)
				return Files.readAllBytes(out.toPath());
			ffmpeg.destroy();
		} catch (IOException | InterruptedException ex) {
			System.err.println("StubServer: no video frame: " + ex);
		} finally {
			if (in != null)
				in.delete();
			if (out != null)
				out.delete();
		}
		return jpeg(solid(Color.GRAY, 320, 240));
	}

	private static BufferedImage decode(byte[] bytes) {
		BufferedImage image = null;
		try {
			image = ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException ex) {
			// Answered below.
		}
		if (image == null)
			throw new Failure(400, INVALID, "The picture can't be read.");
		return image;
	}

	private static BufferedImage solid(Color colour, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	private static byte[] jpeg(BufferedImage image) {
		return encode(image, "jpg");
	}

	private static byte[] png(BufferedImage image) {
		return encode(image, "png");
	}

	private static byte[] encode(BufferedImage image, String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return out.toByteArray();
	}

	private static String mime(String contentType) {
		return contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
	}

	// Messages and conversations

	private Msg send(User self, JsonObject fields) {
		User recipient = user(str(fields, "RecipientUserId"));
		if (recipient == self)
			throw new Failure(400, INVALID, "Messages go to other users.");
		if (recipient.blocked.contains(self.id) || self.blocked.contains(recipient.id))
			throw new Failure(403, BLOCKED, "You can't send messages to this user.");
		JsonObject media = fields.has("Media") ? fields.getAsJsonObject("Media") : new JsonObject();
		String contentType = str(media, "ContentType");
		Msg message = new Msg();
		if ("text/plain".equals(contentType)) {
			message.inlineMedia = media.deepCopy();
			message.inlineMedia.addProperty("MediaId", nextId());
		} else if (VIDEO_CALL.equals(contentType)) {
			charge(self, mSeed.get("VideoCallCost").getAsInt());
			JsonObject openTok = new JsonObject();
			openTok.add("ApiKey", mSeed.get("OpenTokApiKey"));
			openTok.addProperty("SessionId", "session-" + UUID.randomUUID());
			openTok.addProperty("CallerToken", "caller-" + UUID.randomUUID());
			openTok.addProperty("CalleeToken", "callee-" + UUID.randomUUID());
			message.inlineMedia = new JsonObject();
			message.inlineMedia.addProperty("ContentType", VIDEO_CALL);
			message.inlineMedia.addProperty("MediaId", nextId());
			message.inlineMedia.addProperty("State", "Requested");
			message.inlineMedia.add("OpenTok", openTok);
			message.inlineMedia.addProperty("MaxDurationSeconds", mVideoCallMaxSeconds);
		} else {
			Item item = own(self, media);
			if (item.contentType.contains("source=talking-emoji"))
				charge(self, 1);
			message.mediaId = item.id;
		}
		message.id = nextId();
		message.from = self.id;
		message.to = recipient.id;
		message.time = System.currentTimeMillis();
		mMessages.add(message);
		return message;
	}

	private static void charge(User user, int credits) {
		if (user.credits < credits)
			throw new Failure(402, NO_CREDITS, "You don't have enough credits.");
		user.credits -= credits;
	}

	private JsonObject message(Msg message) {
		JsonObject o = new JsonObject();
		o.addProperty("Href", mBaseUrl + "/messages/" + message.id);
		o.addProperty("MessageId", message.id);
		o.addProperty("SenderUserId", message.from);
		o.addProperty("RecipientUserId", message.to);
		o.add("Media", message.inlineMedia != null ? message.inlineMedia : media(message.mediaId));
		o.addProperty("TimeSent", Instant.ofEpochMilli(message.time).toString());
		o.addProperty("IsRead", message.read);
		return o;
	}

	private Msg message(User self, String id) {
		for (Msg message : mMessages)
			if (message.id.equals(id) && (message.from.equals(self.id) || message.to.equals(self.id)))
				return message;
		throw new Failure(404, NOT_FOUND, "There is no such message.");
	}

	/**
	 * Only the recipient marks a message read; either end sets a video call's state until the
	 * call has ended, so the end that hangs up is kept when the other reports its dropped stream.
	 */
	private static void updateMessage(User self, Msg message, JsonObject fields) {
		if (bool(fields, "IsRead") && message.to.equals(self.id))
			message.read = true;
		JsonObject media = fields.has("Media") ? fields.getAsJsonObject("Media") : null;
		if (media != null && media.has("State") && message.inlineMedia != null
				&& VIDEO_CALL.equals(str(message.inlineMedia, "ContentType"))
				&& str(message.inlineMedia, "State").matches("Requested|Established"))
			message.inlineMedia.add("State", media.get("State"));
	}

	private static boolean between(Msg message, String self, String other) {
		return !message.hiddenFor.contains(self) && ((message.from.equals(self) && message.to.equals(other))
				|| (message.from.equals(other) && message.to.equals(self)));
	}

	private JsonArray conversation(User self, String counterpartId) {
		JsonArray result = new JsonArray();
		for (Msg message : mMessages)
			if (between(message, self.id, counterpartId))
				result.add(message(message));
		return result;
	}

	/** One entry per counterpart, the latest first. */
	private JsonArray conversations(User self) {
		Map<String, long[]> summaries = new HashMap<>(); // counterpart: {time of last message, unread}
		for (Msg message : mMessages) {
			String other = message.from.equals(self.id) ? message.to : message.from;
			if (!between(message, self.id, other) || mUsers.get(other).deleted || self.blocked.contains(other))
				continue;
			long[] summary = summaries.computeIfAbsent(other, id -> new long[2]);
			summary[0] = message.time;
			if (message.to.equals(self.id) && !message.read)
				summary[1]++;
		}
		List<Map.Entry<String, long[]>> entries = new ArrayList<>(summaries.entrySet());
		entries.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
		JsonArray result = new JsonArray();
		for (Map.Entry<String, long[]> entry : entries) {
			JsonObject conversation = new JsonObject();
			conversation.add("Counterpart", profile(mUsers.get(entry.getKey()), self, false));
			conversation.addProperty("UnreadMessages", entry.getValue()[1]);
			conversation.addProperty("TimeOfLastMessage", Instant.ofEpochMilli(entry.getValue()[0]).toString());
			result.add(conversation);
		}
		return result;
	}

	// Credits

	/**
	 * The billing stand-in's signature of purchase data: the Base64 SHA-256 digest of it.
	 */
	public static String storeSignature(String purchaseData) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Credits the buyer once per purchase token; the credits per product come from the seed. Only
	 * purchase data with the store's signature counts.
	 */
	private JsonObject registerReceipt(User self, JsonObject receipt) {
		String data = String.valueOf(str(receipt, "PurchaseData"));
		JsonObject purchase = object(data.getBytes(UTF_8));
		JsonElement credits = mSeed.getAsJsonObject("Products").get(String.valueOf(str(purchase, "productId")));
		String token = str(purchase, "purchaseToken");
		if (credits == null || token == null || !storeSignature(data).equals(str(receipt, "DataSignature")))
			throw new Failure(400, INVALID, "This purchase is not known.");
		String[] transaction = mReceipts.get(token);
		if (transaction == null) {
			transaction = new String[] { self.id, nextId(), Instant.now().toString() };
			mReceipts.put(token, transaction);
			self.credits += credits.getAsInt();
		} else if (!transaction[0].equals(self.id)) {
			throw new Failure(409, INVALID, "This purchase belongs to another account.");
		}
		JsonObject o = new JsonObject();
		o.addProperty("TransactionId", transaction[1]);
		o.addProperty("TransactionTime", transaction[2]);
		o.addProperty("NewBalance", self.credits);
		return o;
	}

	// Geocoding, in the shape of the geocoding JSON API, over the seed's towns

	private JsonObject geocode(Map<String, String> query) {
		// Only the seed's towns are searched here. Every other query parameter is ignored,
		// including the key. The geocoding API itself needs a key and geocodes any address, not
		// just towns. An address matches a town when its trimmed text is part of the town's "Name,
		// Country", ignoring case.
		JsonObject o = new JsonObject();
		JsonArray results = new JsonArray();
		String address = query.get("address"), latlng = query.get("latlng");
		try {
			JsonObject nearest = null;
			double nearestKm = Double.MAX_VALUE;
			for (JsonElement element : mSeed.getAsJsonArray("Towns")) {
				JsonObject town = element.getAsJsonObject();
				if (address != null) {
					if (address(town).toLowerCase(Locale.ROOT).contains(address.trim().toLowerCase(Locale.ROOT)))
						results.add(geocodingResult(town));
				} else {
					// A latlng gives at most one result here: the single nearest seed town,
					// however far away it lies. The geocoding API answers a reverse lookup with
					// several results, down to street addresses.
					String[] point = latlng.split(",");
					double km = distanceKm(Double.parseDouble(point[0]), Double.parseDouble(point[1]),
							town.get("Latitude").getAsDouble(), town.get("Longitude").getAsDouble());
					if (km < nearestKm) {
						nearest = town;
						nearestKm = km;
					}
				}
			}
			if (nearest != null)
				results.add(geocodingResult(nearest));
		} catch (RuntimeException ex) {
			o.addProperty("status", "INVALID_REQUEST");
			o.addProperty("error_message", "Give an address or a latlng.");
			return o;
		}
		o.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		o.add("results", results);
		return o;
	}

	/**
	 * Each result carries only a locality and a country component, and its geometry only a
	 * location. The geocoding API's results also carry a place_id, and a geometry with a
	 * location_type and a viewport.
	 */
	private static JsonObject geocodingResult(JsonObject town) {
		JsonObject location = new JsonObject();
		location.add("lat", town.get("Latitude"));
		location.add("lng", town.get("Longitude"));
		JsonObject geometry = new JsonObject();
		geometry.add("location", location);
		JsonArray components = new JsonArray();
		components.add(addressComponent(str(town, "Name"), str(town, "Name"), "locality"));
		components.add(addressComponent(str(town, "Country"), str(town, "CountryCode"), "country"));
		JsonObject result = new JsonObject();
		result.addProperty("formatted_address", address(town));
		result.add("types", strings("locality", "political"));
		result.add("geometry", geometry);
		result.add("address_components", components);
		return result;
	}

	private static JsonObject addressComponent(String longName, String shortName, String type) {
		JsonObject component = new JsonObject();
		component.addProperty("long_name", longName);
		component.addProperty("short_name", shortName);
		component.add("types", strings(type, "political"));
		return component;
	}

	private static String address(JsonObject town) {
		return str(town, "Name") + ", " + str(town, "Country");
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	// Helpers

	private String nextId() {
		return Integer.toString(mNextId++);
	}

	private static boolean isOlder(String version, String latest) {
		String[] a = version.split("\\."), b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	private static JsonObject object(byte[] body) {
		try {
			return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
		} catch (RuntimeException ex) {
			throw new Failure(400, INVALID, "The request needs a JSON object.");
		}
	}

	private static String str(JsonObject o, String name) {
		return o != null && o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
	}

	private static boolean bool(JsonObject o, String name) {
		return o.has(name) && o.get(name).getAsBoolean();
	}

	private static JsonArray strings(String... values) {
		JsonArray array = new JsonArray();
		for (String value : values)
			array.add(value);
		return array;
	}

	private static Answer json(int status, JsonElement body) {
		return new Answer(status, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(UTF_8));
	}
}
