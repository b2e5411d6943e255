/*
 * Imitates the Gemini generateContent endpoint on a local HTTP server. Instead of a model, it
 * fills the requested response schema with values found in the sent document by regular
 * expressions.
 */
package gemini;

/*
 * Stand-in für den Google Gemini Dienst (nur für Tests und Entwicklung, nicht Teil der Applikation).
 *
 * Ein kleiner HTTP Server (JDK com.sun.net.httpserver), der die Anfrage
 * POST {baseUrl}/models/{modell}:generateContent beantwortet, wie sie langchain4j
 * (GoogleAiGeminiChatModel 1.24.0) schickt. Die Antwort ist ein JSON Text nach dem verlangten
 * responseSchema (bzw. responseJsonSchema), gefüllt mit dem, was sich ohne KI aus der
 * mitgeschickten Datei lesen lässt: aus einem PDF mit Text (PDFBox) das erste Datum, der
 * Totalbetrag, die Währung, die erste E-Mail Adresse, die MWST-Nummer (CHE-...) und die erste
 * Zeile als Name. Bilder kann der Stand-in nicht lesen, die Felder bleiben dann leer.
 *
 * Benutzung im Test:
 *   try (GeminiStub stub = GeminiStub.start()) {
 *       Configuration.set("gemini_base_url", stub.getBaseUrl());
 *       Configuration.set("gemini_api_key", "test");
 *       ...
 *   }
 * Von Hand: java gemini.GeminiStub [port]
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.frontend.impl.json.JsonWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeminiStub implements AutoCloseable {

	private static final Pattern GENERATE_CONTENT = Pattern.compile(".*/models/([^/:]+):generateContent");
	private static final Pattern DATE = Pattern.compile("\\b(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})\\b|\\b(\\d{4})-(\\d{2})-(\\d{2})\\b");
	private static final Pattern AMOUNT = Pattern.compile("(?<![\\d.])(\\d{1,3}(?:['’]\\d{3})+|\\d+)[.,](\\d{2})(?![\\d]|\\.\\d)");
	private static final Pattern TOTAL_LINE = Pattern.compile("(?i).*\\b(total|summe|gesamtbetrag|zu bezahlen)\\b.*");
	private static final Pattern CURRENCY = Pattern.compile("\\b([A-Z]{3})\\s*\\d|\\d\\s*([A-Z]{3})\\b");
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern UID = Pattern.compile("CHE-\\d{3}\\.\\d{3}\\.\\d{3}");

	private final HttpServer server;

	private GeminiStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Startet den Stand-in auf einem freien Port von localhost.
	 */
	public static GeminiStub start() throws IOException {
		return new GeminiStub(0);
	}

	/**
	 * Die Adresse für die Einstellung gemini_base_url (entspricht https://generativelanguage.googleapis.com/v1beta).
	 */
	public String getBaseUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/v1beta";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GeminiStub stub = new GeminiStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("gemini_base_url=" + stub.getBaseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"POST".equals(exchange.getRequestMethod()) || !GENERATE_CONTENT.matcher(path).matches()) {
				send(exchange, 404, error(404, "Not found: " + path, "NOT_FOUND"));
				return;
			}
			String apiKey = exchange.getRequestHeaders().getFirst("x-goog-api-key");
			// Any non-blank key is accepted, unlike Gemini, which rejects keys it doesn't know.
			if (apiKey == null || apiKey.isBlank()) {
				send(exchange, 403, error(403, "Method doesn't allow unregistered callers. Please use API Key.", "PERMISSION_DENIED"));
				return;
			}
			Object request;
			try (InputStream in = exchange.getRequestBody()) {
				request = JsonReader.read(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			Map<String, Object> response = generateContent(map(request));
			send(exchange, 200, response);
		} catch (RuntimeException x) {
			send(exchange, 400, error(400, String.valueOf(x.getMessage()), "INVALID_ARGUMENT"));
		}
	}

	private Map<String, Object> generateContent(Map<String, Object> request) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Object content : list(request.get("contents"))) {
			for (Object part : list(map(content).get("parts"))) {
				Map<String, Object> inlineData = map(map(part).get("inlineData"));
				if (!inlineData.isEmpty()) {
					text.append(extractText((String) inlineData.get("mimeType"), Base64.getDecoder().decode((String) inlineData.get("data")))).append('\n');
				}
			}
		}
		Map<String, Object> generationConfig = map(request.get("generationConfig"));
		Object schema = generationConfig.containsKey("responseSchema") ? generationConfig.get("responseSchema") : generationConfig.get("responseJsonSchema");
		// Without a response schema, the answer is simply the extracted document text, not a
		// generated reply.
		Object answer = schema != null ? fill(map(schema), facts(text.toString())) : text.toString().trim();
		String answerText = answer instanceof String s ? s : new JsonWriter().write(answer);

		Map<String, Object> part = new LinkedHashMap<>();
		part.put("text", answerText);
		Map<String, Object> content = new LinkedHashMap<>();
		content.put("parts", List.of(part));
		content.put("role", "model");
		Map<String, Object> candidate = new LinkedHashMap<>();
		candidate.put("content", content);
		candidate.put("finishReason", "STOP");
		Map<String, Object> usage = new LinkedHashMap<>();
		// Token counts are estimated as character count divided by four, not counted by a
		// tokenizer as Gemini does.
		usage.put("promptTokenCount", text.length() / 4);
		usage.put("candidatesTokenCount", answerText.length() / 4);
		usage.put("totalTokenCount", text.length() / 4 + answerText.length() / 4);
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("candidates", List.of(candidate));
		response.put("usageMetadata", usage);
		// The model version is fixed, whatever model the request path names.
		response.put("modelVersion", "stub");
		return response;
	}

	private static String extractText(String mimeType, byte[] data) throws IOException {
		if ("application/pdf".equals(mimeType)) {
			try (PDDocument document = Loader.loadPDF(data)) {
				return new PDFTextStripper().getText(document);
			}
		} else if (mimeType != null && mimeType.startsWith("text/")) {
			return new String(data, StandardCharsets.UTF_8);
		}
		// Bilder (image/jpeg, image/png) kann der Stand-in nicht lesen
		return "";
	}

	/**
	 * Was sich aus dem Text lesen lässt, nach dem Namen des Feldes im Schema.
	 */
	static Map<String, Object> facts(String text) {
		Map<String, Object> facts = new LinkedHashMap<>();
		Matcher date = DATE.matcher(text);
		if (date.find()) {
			facts.put("date", date.group(1) != null
					? LocalDate.of(Integer.parseInt(date.group(3)), Integer.parseInt(date.group(2)), Integer.parseInt(date.group(1)))
					: LocalDate.of(Integer.parseInt(date.group(4)), Integer.parseInt(date.group(5)), Integer.parseInt(date.group(6))));
		}
		BigDecimal total = null;
		BigDecimal largest = null;
		for (String line : text.split("\\R")) {
			Matcher amount = AMOUNT.matcher(line);
			while (amount.find()) {
				BigDecimal value = new BigDecimal(amount.group(1).replaceAll("['’]", "") + "." + amount.group(2));
				if (largest == null || value.compareTo(largest) > 0) largest = value;
			}
			// auf der Total-Zeile gilt der letzte Betrag
			if (total == null && TOTAL_LINE.matcher(line).matches()) total = lastAmount(line);
		}
		if (total != null || largest != null) facts.put("value", total != null ? total : largest);
		Matcher currency = CURRENCY.matcher(text);
		while (currency.find()) {
			String code = currency.group(1) != null ? currency.group(1) : currency.group(2);
			if (isCurrency(code)) {
				facts.put("currency", code);
				break;
			}
		}
		Matcher email = EMAIL.matcher(text);
		if (email.find()) facts.put("email", email.group());
		Matcher uid = UID.matcher(text);
		if (uid.find()) facts.put("mwst", uid.group());
		String lowerCase = text.toLowerCase(Locale.ROOT);
		if (lowerCase.contains("quittung") || lowerCase.contains("bezahlt")) facts.put("paid", Boolean.TRUE);
		else if (lowerCase.contains("rechnung")) facts.put("paid", Boolean.FALSE);
		for (String line : text.split("\\R")) {
			if (!line.isBlank()) {
				facts.put("name", line.trim());
				break;
			}
		}
		return facts;
	}

	private static BigDecimal lastAmount(String line) {
		BigDecimal last = null;
		Matcher amount = AMOUNT.matcher(line);
		while (amount.find()) {
			last = new BigDecimal(amount.group(1).replaceAll("['’]", "") + "." + amount.group(2));
		}
		return last;
	}

	private static boolean isCurrency(String code) {
		try {
			Currency.getInstance(code);
			return true;
		} catch (IllegalArgumentException x) {
			return false;
		}
	}

	/**
	 * Baut eine Antwort nach dem Schema: Objekte mit ihren Properties, bekannte Felder aus den
	 * facts, wenn der Typ passt. Unbekannte Felder fehlen (null), Listen bleiben leer.
	 */
	private static Object fill(Map<String, Object> schema, Map<String, Object> facts) {
		String type = type(schema);
		if ("object".equals(type)) {
			Map<String, Object> object = new LinkedHashMap<>();
			for (Map.Entry<String, Object> property : map(schema.get("properties")).entrySet()) {
				Map<String, Object> propertySchema = map(property.getValue());
				String propertyType = type(propertySchema);
				if ("object".equals(propertyType)) {
					// ein Datum beschreibt langchain4j als Objekt mit year, month und day
					Object fact = facts.get(property.getKey());
					Object value = fill(propertySchema, fact instanceof LocalDate date ? dateFacts(date) : facts);
					if (!map(value).isEmpty()) object.put(property.getKey(), value);
				} else if ("array".equals(propertyType)) {
					object.put(property.getKey(), new ArrayList<>());
				} else {
					Object value = value(facts.get(property.getKey()), propertyType);
					if (value != null) object.put(property.getKey(), value);
				}
			}
			return object;
		} else if ("array".equals(type)) {
			return new ArrayList<>();
		} else {
			// A top-level schema that is neither object nor array always receives the "value"
			// fact, whichever field was asked for.
			return value(facts.get("value"), type);
		}
	}

	private static Map<String, Object> dateFacts(LocalDate date) {
		return Map.of("year", BigDecimal.valueOf(date.getYear()), "month", BigDecimal.valueOf(date.getMonthValue()), "day", BigDecimal.valueOf(date.getDayOfMonth()));
	}

	private static Object value(Object fact, String type) {
		if (fact == null || type == null) return null;
		switch (type) {
		case "string":
			return fact.toString();
		case "number":
			return fact instanceof BigDecimal ? fact : null;
		case "integer":
			return fact instanceof BigDecimal b ? b.intValue() : null;
		case "boolean":
			return fact instanceof Boolean ? fact : null;
		default:
			return null;
		}
	}

	private static String type(Map<String, Object> schema) {
		Object type = schema.get("type");
		if (type instanceof Collection<?> types) {
			// JSON Schema: z.B. ["string", "null"]
			type = types.stream().filter(t -> !"null".equals(t)).findFirst().orElse(null);
		}
		if (type == null && schema.containsKey("properties")) return "object";
		return type != null ? type.toString().toLowerCase(Locale.ROOT) : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object object) {
		return object instanceof Map ? (Map<String, Object>) object : Map.of();
	}

	private static Collection<?> list(Object object) {
		return object instanceof Collection<?> c ? c : List.of();
	}

	private static Map<String, Object> error(int code, String message, String status) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("code", code);
		error.put("message", message);
		error.put("status", status);
		return Map.of("error", error);
	}

	private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
		byte[] bytes = new JsonWriter().write(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
