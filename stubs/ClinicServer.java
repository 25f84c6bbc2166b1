// Stands in for the clinic REST server and its cloud image store (neither is available): a JDK
// com.sun.net.httpserver server on 127.0.0.1 that answers the app's endpoints from the in-memory Store.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ClinicServer {
    // SaveVersion2Encounter values that prepareData passes through Utility.encodeUrl.
    static final Set<String> URL_ENCODED = Set.of(("Email_id MobilePatientRefNo ClientId Client_PatientId OrganisationId City State Zip"
            + " Country Patient_Id Cytology_Description G_Value P_value AB_value Pregnant Menopause Abnormal_Bleeding Smoker_Status"
            + " Current_Contraceptives History_STD History_LGT HIV_Status HPV_Vaccinated HPV_Test_Result VIA_PLUS Previous_Pap_Result"
            + " Previous_Colonoscopy_Result Previous_Treatment_Result Notes Examiner_name Colonoscopy_Exam_Satisfactory Biospy_Result"
            + " Plan_Management PatientHistory OtherMedicalConditions CurrentMedicalTreatment Allergies Hep_A Hep_B"
            + " Vaginal_Colposcopy_Exam_Findings Vulva_Colposcopy_Exam_Findings Provisional_Diagnosis Vaccination_Used Margins Vessels"
            + " Lesions Iodine Aceto_Uptake Total_Swede_Score CervixColposcopyExamFindings TypeOfTreatment TreamentImagesCommnets"
            + " Histopathologyresult IsExplained IsSamplesCollected ForensicLabData").split(" "));
    static final Set<String> ENCRYPTED = Set.of("FirstName", "LastName", "HomePh", "Address");
    static final List<String> IMAGE_SLOTS = List.of("Right_Od_One_Bmp", "Right_Od_Two_Bmp", "Right_Od_Three_Bmp",
            "Left_Od_One_Bmp", "Left_Od_Two_Bmp", "Left_Od_Three_Bmp", "Treatment_Image_One", "Treatment_Image_Two",
            "Treatment_Image_Three", "Consent_Image_One", "Consent_Image_Two");

    final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    public final Store store;
    final HttpServer server;

    ClinicServer(Store store, HttpServer server) {
        this.store = store;
        this.server = server;
    }

    public static ClinicServer start(int port) {
        try {
            Store store = new Store(Paths.get(System.getProperty("stub.seed", "stubs/seed.properties")));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ClinicServer s = new ClinicServer(store, http);
            http.createContext("/", s::handle);
            http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
        System.out.println(start(port).baseUrl());
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("cloud/")) {
                cloud(ex, path.substring("cloud/".length()));
                return;
            }
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String route = ex.getRequestMethod() + " " + path.toLowerCase();
            boolean commonTokenOk = Set.of("GET accountuser", "GET accountuser/checkactivationcode", "GET accountuser/getcloudkeys",
                    "POST passwordresetrequest", "POST feedback/savefeedback", "POST gynocularservice/saveappointment",
                    "POST log/savelog").contains(route);
            String access = ex.getRequestHeaders().getFirst("Access_Token");
            if (access != null ? !store.tokens.contains(access)
                    : !commonTokenOk || ex.getRequestHeaders().getFirst("Common_Token") == null) {
                send(ex, 401, gson.toJson("Authorization has been denied for this request."));
                return;
            }
            switch (route) {
                case "GET accountuser": login(ex, q); break;
                case "GET accountuser/checkactivationcode":
                    boolean known = q.getOrDefault("activationCode", "").equals(store.conf.get("activationCode"));
                    send(ex, known ? 200 : 400, gson.toJson(known ? "success" : "Invalid activation code"));
                    break;
                case "GET accountuser/getcloudkeys":
                    Map<String, String> keys = new LinkedHashMap<>();
                    keys.put("BucketUrl", baseUrl() + "cloud/");
                    keys.put("AccessKey", store.conf.get("cloud.AccessKey"));
                    keys.put("SecretKey", store.conf.get("cloud.SecretKey"));
                    send(ex, 200, gson.toJson(keys));
                    break;
                case "POST passwordresetrequest":
                    boolean mine = form(body(ex)).getOrDefault("Email", "").equalsIgnoreCase(store.account("Email"));
                    send(ex, 200, gson.toJson(mine ? "success" : "invalidemailid"));
                    break;
                case "POST feedback/savefeedback":
                    store.feedback.add(form(body(ex)));
                    send(ex, 200, gson.toJson("success"));
                    break;
                case "POST log/savelog":
                    store.logs.add(body(ex));
                    send(ex, 200, gson.toJson("success"));
                    break;
                case "GET gynocularserviceversion2/fetchproviderpatientsversion2": searchPatients(ex, q); break;
                case "GET gynocularserviceversion2/fetchreferralpatientsversion2": referrals(ex, q, true); break;
                case "GET referral": referrals(ex, q, false); break;
                case "GET gynocularservice/fetchutctimeslots": daySlots(ex, q); break;
                case "GET gynocularservice/fetchpatienttimeslots": patientSlots(ex, q); break;
                case "POST gynocularservice/saveappointment": saveAppointment(ex, form(body(ex))); break;
                case "POST encounterversion2/saveversion2encounter": saveEncounter(ex); break;
                case "GET encounterversion2/getversion2encounter": readEncounter(ex, q); break;
                default: send(ex, 404, gson.toJson("No such endpoint: " + route));
            }
        } catch (RuntimeException e) {
            send(ex, 400, gson.toJson("Bad request: " + e));
        }
    }

    /** AccountUser, from login (searchText=LI) and sync (searchText=OL): check the account, issue a new access token. */
    void login(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!q.getOrDefault("email", "").equalsIgnoreCase(store.account("Email"))
                || !q.getOrDefault("pwd", "").equals(store.account("Password"))
                || !q.getOrDefault("orgCode", "").equalsIgnoreCase(store.account("OrgnCode"))) {
            send(ex, 401, gson.toJson("Invalid email or password"));
            return;
        }
        String code = q.getOrDefault("activationCode", "");
        if (!code.isEmpty() && !code.equals(store.conf.get("activationCode"))) {
            send(ex, 400, gson.toJson("Invalid activation code"));
            return;
        }
        String token = UUID.randomUUID().toString();
        store.tokens.add(token);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ActiveYn", store.account("ActiveYn"));
        r.put("AccessToken", token);
        for (String k : List.of("Id", "ClientName", "Email", "PhoneNumber", "OrgnCode", "OrgnName", "ProviderId")) {
            r.put(k, store.account(k));
        }
        r.put("SupportedVersion", Integer.parseInt(store.account("SupportedVersion")));
        send(ex, 200, gson.toJson(r));
    }

    /** FetchProviderPatientsVersion2: the provider's patients, newest first, filtered by name, encounter date and patient id; 10 a page.
     *  A row names an encounter (EncounterId) only in a search by encounter date: that day's encounter. */
    void searchPatients(HttpExchange ex, Map<String, String> q) throws IOException {
        String provider = store.provider(q.get("providerId"));
        String name = q.getOrDefault("patientName", "").trim();
        String id = q.getOrDefault("patientId", "").trim();
        LocalDateTime date = Store.when(q.get("encounterDate"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> p : store.patients.descendingMap().values()) {
            Map<String, String> onDate = date == null ? null : store.encountersOf(p.get("PatientId")).stream()
                    .filter(e -> e.get("Date").startsWith(date.toLocalDate().toString())).findFirst().orElse(null);
            if (!p.get("ProviderId").equals(provider)
                    || !name.isEmpty() && !store.nameMatches(p, name)
                    || !id.isEmpty() && !p.get("PatientId").equals(id)
                    || date != null && onDate == null) {
                continue;
            }
            Map<String, Object> row = store.patientRow(p);
            row.put("EncounterId", onDate == null ? null : onDate.get("EncounterId"));
            rows.add(row);
        }
        send(ex, 200, gson.toJson(Store.page(rows, q.get("startRowIndex"))));
    }

    /** Referral and FetchReferralPatientsVersion2 (read by the patient-search parser): the provider's I/O referrals. */
    void referrals(HttpExchange ex, Map<String, String> q, boolean searchShape) throws IOException {
        String provider = store.provider(q.get("providerId"));
        String name = q.getOrDefault("patientName", "").trim();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> ref : store.referrals.descendingMap().values()) {
            Map<String, String> p = store.get(store.patients, ref.get("PatientId"));
            if (!ref.get("Provider").equals(provider) || !ref.get("Flag").equalsIgnoreCase(q.getOrDefault("inorOutFlag", ""))
                    || !name.isEmpty() && !store.nameMatches(p, name)) {
                continue;
            }
            Map<String, Object> row = store.referralRow(ref);
            if (searchShape) {
                row.put("ReferedToProvider", ref.get("ReferedToProviderList"));
            }
            rows.add(row);
        }
        send(ex, 200, gson.toJson(Store.page(rows, q.get("startRowIndex"))));
    }

    /** FetchUtcTimeSlots: the provider's encounters and appointments on one day (M/D/YYYY), by time. */
    void daySlots(HttpExchange ex, Map<String, String> q) throws IOException {
        String provider = store.provider(q.get("ProviderId"));
        LocalDateTime day = Store.when(q.get("AppointmentDate"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> e : sortedEncounters()) {
            if (day != null && e.get("ProviderId").equals(provider) && e.get("Date").startsWith(day.toLocalDate().toString())) {
                rows.add(store.slotRow(e, false));
            }
        }
        send(ex, 200, gson.toJson(rows));
    }

    /** FetchPatientTimeSlots: one patient's encounters before today (Past, newest first), after today (Future) or today (Current). */
    void patientSlots(HttpExchange ex, Map<String, String> q) throws IOException {
        String provider = store.provider(q.get("providerId"));
        String type = q.getOrDefault("type", "");
        LocalDate today = LocalDate.now();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> e : sortedEncounters()) {
            int cmp = LocalDateTime.parse(e.get("Date"), Store.ISO).toLocalDate().compareTo(today);
            if (e.get("PatientId").equals(q.getOrDefault("patientId", "").trim()) && e.get("ProviderId").equals(provider)
                    && (type.equalsIgnoreCase("Past") ? cmp < 0 : type.equalsIgnoreCase("Future") ? cmp > 0 : cmp == 0)) {
                rows.add(type.equalsIgnoreCase("Past") ? 0 : rows.size(), store.slotRow(e, true));
            }
        }
        send(ex, 200, gson.toJson(rows));
    }

    List<Map<String, String>> sortedEncounters() {
        List<Map<String, String>> list = new ArrayList<>(store.encounters.values());
        list.sort(Comparator.comparing((Map<String, String> e) -> e.get("Date")));
        return list;
    }

    /** SaveAppointment: books an appointment (an unsigned encounter) for a known patient. */
    void saveAppointment(HttpExchange ex, Map<String, String> f) throws IOException {
        Map<String, String> p = store.get(store.patients, f.getOrDefault("PatientId", f.getOrDefault("PatId", "")));
        LocalDateTime day = Store.when(f.get("AppointmentDate"));
        String[] t = f.getOrDefault("AppointmentTime", "").trim().split("[: ]+");
        if (p == null || day == null || t.length < 2) {
            send(ex, 400, gson.toJson(p == null ? "Patient not found" : "Invalid appointment date or time"));
            return;
        }
        int hour = Integer.parseInt(t[0]) % 12 + (t.length > 2 && t[2].equalsIgnoreCase("PM") ? 12 : 0);
        Map<String, String> e = store.newRow(store.encounters, "EncounterId");
        e.put("PatientId", p.get("PatientId"));
        e.put("ProviderId", store.provider(f.get("ProviderId")));
        e.put("Date", day.toLocalDate().atTime(LocalTime.of(hour, Integer.parseInt(t[1]))).format(Store.ISO));
        e.put("Sign", "false");
        e.put("SourceTimezone", f.getOrDefault("SourceTimezone", ""));
        send(ex, 200, gson.toJson("Appointment saved sucessfully"));
    }

    /** SaveVersion2Encounter: updates the named encounter, or adds one to the named patient, or adds a new patient with one. */
    void saveEncounter(HttpExchange ex) throws IOException {
        JsonObject json = JsonParser.parseString(body(ex)).getAsJsonObject();
        boolean encrypted = json.has("IsEncrypted") && "true".equalsIgnoreCase(json.get("IsEncrypted").getAsString());
        Map<String, String> in = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> en : json.entrySet()) {
            if (en.getValue().isJsonNull()) continue;
            String v = en.getValue().isJsonPrimitive() ? en.getValue().getAsString() : en.getValue().toString();
            if (URL_ENCODED.contains(en.getKey()) || ENCRYPTED.contains(en.getKey()) && v.contains("%")) {
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
            if (encrypted && ENCRYPTED.contains(en.getKey()) && !v.isEmpty()) {
                v = decrypt(v);
            }
            in.put(en.getKey(), v);
        }
        Map<String, String> e = store.get(store.encounters, in.getOrDefault("EncounterId", ""));
        Map<String, String> p = e != null ? store.get(store.patients, e.get("PatientId"))
                : store.get(store.patients, in.getOrDefault("PatientId", ""));
        if (p == null) {
            p = store.newRow(store.patients, "PatientId");
            p.put("ProviderId", store.account("ProviderId"));
        }
        if (e == null) {
            e = store.newRow(store.encounters, "EncounterId");
            e.put("PatientId", p.get("PatientId"));
            e.put("ProviderId", p.get("ProviderId"));
            LocalDateTime at = Store.when(in.get("Encounter_CreatedDate"));
            at = at != null ? at : Store.when(in.get("Examination_date"));
            e.put("Date", (at != null ? at : LocalDateTime.now()).withNano(0).format(Store.ISO));
        }
        for (Map.Entry<String, String> en : in.entrySet()) {
            if (Store.PATIENT_KEYS.contains(en.getKey())) {
                p.put(en.getKey(), en.getValue());
            } else if (!List.of("PatientId", "EncounterId", "ProviderId", "Date", "Sign").contains(en.getKey())) {
                e.put(en.getKey(), en.getValue());
            }
        }
        e.put("Sign", "true");
        send(ex, 200, gson.toJson(p.get("PatientId") + "_" + e.get("EncounterId")));
    }

    /** GetVersion2Encounter: one encounter with its patient's fields, in plain text, and the URLs of its images in the cloud store. */
    void readEncounter(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> e = store.get(store.encounters, q.getOrDefault("encounterId", ""));
        if (e == null || !e.get("PatientId").equals(q.getOrDefault("patientId", e.get("PatientId")).trim())) {
            send(ex, 404, gson.toJson("Encounter not found"));
            return;
        }
        Map<String, String> p = store.get(store.patients, e.get("PatientId"));
        Map<String, Object> r = new LinkedHashMap<>(p);
        r.put("Age", store.patientRow(p).get("Age"));
        r.putAll(e);
        r.put("IsEncrypted", "false");
        r.remove("Date");
        r.remove("Sign");
        r.remove("ProviderId");
        // "01/01/1900" is what SaveVersion2Encounter gets for a date left empty: read back as no date.
        r.values().removeIf("01/01/1900"::equals);
        String folder = e.get("PatientId") + "_" + e.get("EncounterId") + "_" + e.get("ProviderId");
        Map<String, String> images = new LinkedHashMap<>();
        for (String slot : IMAGE_SLOTS) {
            if (store.cloud.containsKey(folder + "/" + slot + ".jpg")) {
                images.put(slot, baseUrl() + "cloud/" + folder + "/" + slot + ".jpg");
            }
        }
        r.put("Images", images);
        send(ex, 200, gson.toJson(r));
    }

    /** Cloud store: PUT with "Authorization: AccessKey:SecretKey" stores the bytes, GET (public) reads them. */
    void cloud(HttpExchange ex, String key) throws IOException {
        if (ex.getRequestMethod().equals("PUT")) {
            String auth = store.conf.get("cloud.AccessKey") + ":" + store.conf.get("cloud.SecretKey");
            if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 403, "Forbidden".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            store.cloud.put(key, ex.getRequestBody().readAllBytes());
            send(ex, 200, new byte[0], "text/plain");
        } else {
            byte[] data = store.cloud.get(key);
            send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, "image/jpeg");
        }
    }

    /** CryptLib.encryptString's inverse: Base64(IV || AES/CBC/PKCS5 ciphertext), key = SHA-256("clinic-app-shared-key"). */
    static String decrypt(String text) {
        try {
            byte[] all = Base64.getMimeDecoder().decode(text.trim());
            byte[] key = MessageDigest.getInstance("SHA-256").digest("clinic-app-shared-key".getBytes(StandardCharsets.UTF_8));
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
            return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot decrypt " + text, e);
        }
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Query strings and form bodies: key=value pairs, URL-decoded. */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    void send(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }
}
