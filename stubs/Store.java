// Stands in for the clinic server's database and cloud image bucket: in-memory state loaded from
// stubs/seed.properties, plus the queries and reply rows the stand-in REST endpoints answer from.
package stubs;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class Store {
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    static final String[] DATE_FORMATS = {"uuuu-MM-dd'T'HH:mm:ss", "uuuu-MM-dd HH:mm:ss", "uuuu-MM-dd", "M/d/uuuu"};
    // SaveVersion2Encounter keys that describe the patient; every other key belongs to the encounter.
    static final List<String> PATIENT_KEYS = List.of("FirstName", "LastName", "DOB", "Age", "Email_id", "HomePh",
            "Address", "City", "State", "Zip", "Country", "UniqueEmail", "ProfilePic", "MobilePatientRefNo");

    public final Map<String, String> conf = new HashMap<>();
    final Set<String> tokens = new HashSet<>();
    final TreeMap<Integer, Map<String, String>> patients = new TreeMap<>();
    final TreeMap<Integer, Map<String, String>> encounters = new TreeMap<>();
    final TreeMap<Integer, Map<String, String>> referrals = new TreeMap<>();
    final Map<String, byte[]> cloud = new HashMap<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();
    public final List<String> logs = new ArrayList<>();

    Store(Path seed) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String k : p.stringPropertyNames()) {
            String[] part = k.split("\\.", 3);
            TreeMap<Integer, Map<String, String>> table = part[0].equals("patient") ? patients
                    : part[0].equals("encounter") ? encounters : part[0].equals("referral") ? referrals : null;
            if (table == null) {
                conf.put(k, p.getProperty(k).trim());
            } else {
                table.computeIfAbsent(Integer.valueOf(part[1]), id -> new LinkedHashMap<>()).put(part[2], p.getProperty(k).trim());
            }
        }
        patients.forEach((id, row) -> row.put("PatientId", String.valueOf(id)));
        encounters.forEach((id, row) -> row.put("EncounterId", String.valueOf(id)));
    }

    String account(String key) {
        return conf.get("account." + key);
    }

    /** A providerId parameter as the app sends it: empty or the organisation code mean the logged-in provider. */
    String provider(String param) {
        return param == null || param.isEmpty() || param.equalsIgnoreCase(account("OrgnCode")) ? account("ProviderId") : param;
    }

    Map<String, String> newRow(TreeMap<Integer, Map<String, String>> table, String idKey) {
        int id = table.isEmpty() ? 1 : table.lastKey() + 1;
        Map<String, String> row = new LinkedHashMap<>();
        row.put(idKey, String.valueOf(id));
        table.put(id, row);
        return row;
    }

    Map<String, String> get(TreeMap<Integer, Map<String, String>> table, String id) {
        try {
            return table.get(Integer.valueOf(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    List<Map<String, String>> encountersOf(String patientId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> e : encounters.values()) {
            if (e.get("PatientId").equals(patientId)) list.add(e);
        }
        list.sort(Comparator.comparing((Map<String, String> e) -> e.get("Date")));
        return list;
    }

    boolean nameMatches(Map<String, String> p, String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        String full = (p.getOrDefault("FirstName", "") + " " + p.getOrDefault("LastName", "")).toLowerCase(Locale.ROOT);
        return full.contains(n);
    }

    /** One row of FetchProviderPatientsVersion2 / FetchReferralPatientsVersion2 (the patient-search parser). */
    Map<String, Object> patientRow(Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : List.of("PatientId", "FirstName", "LastName", "City", "State", "Zip", "Country", "Email_id",
                "UniqueEmail", "Address", "ProfilePic", "MobilePatientRefNo")) {
            r.put(k, p.getOrDefault(k, ""));
        }
        r.put("Phone_number", p.getOrDefault("HomePh", ""));
        r.put("ReferedToProvider", null);
        r.put("ReferedByProvider", null);
        r.put("ReferralAnswer", null);
        List<Map<String, String>> list = encountersOf(p.get("PatientId"));
        Map<String, String> last = list.isEmpty() ? null : list.get(list.size() - 1);
        r.put("EncounterId", last == null ? null : last.get("EncounterId"));
        LocalDateTime dob = when(p.get("DOB"));
        r.put("DateOfBirth", dob == null ? null : dob.format(ISO));
        String age = p.get("Age");
        r.put("Age", age != null && !age.isEmpty() ? age
                : dob == null ? "" : String.valueOf(Period.between(dob.toLocalDate(), LocalDate.now()).getYears()));
        r.put("AppointmentDate", last == null ? null : last.get("Date"));
        r.put("IsProfilePicUrl", p.getOrDefault("ProfilePic", "").startsWith("http"));
        return r;
    }

    /** One row of Referral (the Referrals screen parser); the patient-search parser reads it too (FetchReferralPatientsVersion2). */
    Map<String, Object> referralRow(Map<String, String> ref) {
        Map<String, String> p = get(patients, ref.get("PatientId"));
        Map<String, Object> r = patientRow(p);
        for (String k : List.of("ReferedToProvider", "ReferedToProviderList", "ReferedByProvider", "ReferralAnswer",
                "ReferredToProviderDate", "TimeSlotsId", "ProviderId")) {
            r.put(k, ref.get(k));
        }
        Map<String, String> e = get(encounters, ref.getOrDefault("TimeSlotsId", ""));
        r.put("EncounterId", ref.get("TimeSlotsId"));
        r.put("AppointmentDate", e == null ? null : e.get("Date"));
        return r;
    }

    /** One time slot row (FetchUtcTimeSlots / FetchPatientTimeSlots). */
    Map<String, Object> slotRow(Map<String, String> e, boolean withDate) {
        Map<String, String> p = get(patients, e.get("PatientId"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("EncounterId", e.get("EncounterId"));
        if (withDate) {
            r.put("AppointmentDate", e.get("Date"));
            r.put("ProviderName", account("ClientName"));
        } else {
            r.put("PatientName", p.getOrDefault("FirstName", "") + " " + p.getOrDefault("LastName", ""));
        }
        r.put("UtcTimeSlot", LocalDateTime.parse(e.get("Date"), ISO).format(SLOT));
        r.put("Sign", Boolean.parseBoolean(e.get("Sign")));
        r.put("PatientId", e.get("PatientId"));
        return r;
    }

    /** Reads the date forms the app sends (ISO, "yyyy-MM-dd HH:mm:ss", M/D/YYYY); null if none fits or it is the 1900 placeholder. */
    static LocalDateTime when(String s) {
        if (s == null) return null;
        for (String f : DATE_FORMATS) {
            try {
                DateTimeFormatterBuilder b = new DateTimeFormatterBuilder().appendPattern(f);
                if (!f.contains("HH")) b.parseDefaulting(ChronoField.HOUR_OF_DAY, 0);
                LocalDateTime d = LocalDateTime.parse(s.trim(), b.toFormatter(Locale.US));
                return d.getYear() > 1900 ? d : null;
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        return null;
    }

    static <T> List<T> page(List<T> all, String startRowIndex) {
        int p = startRowIndex == null || startRowIndex.isEmpty() ? 1 : Math.max(1, Integer.parseInt(startRowIndex.trim()));
        int from = Math.min(all.size(), (p - 1) * 10);
        return all.subList(from, Math.min(all.size(), from + 10));
    }
}
