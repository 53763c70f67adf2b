// A local stand-in for Google's Classroom v1, Drive v3 and Gmail v1 REST servers, for this machine
// with no network. The real google-api-services clients reach it when built with
// setRootUrl(rootUrl()) (the app does so when the UserDB setting googleApiRootUrl holds that URL).
// It serves only the calls the app makes, plus the setup a teacher would do in Classroom first
// (courses.create, courses.students.create, userProfiles.guardianInvitations.create), keeps what is
// created in memory, accepts any Authorization header and writes each sent mail to
// <mailDir>/<id>.eml. Where it differs from Google: the one caller is the teacher "me"; a student
// created with a filled-in profile keeps it; a guardian invitation is accepted at once, so
// guardians.list then returns a Guardian whose guardianProfile.emailAddress is the invited address
// and whose name is taken from the invitation's extra field "guardianProfile" (a UserProfile, not in
// Google's API) when given.
package googleapis;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.Guardian;
import com.google.api.services.classroom.model.GuardianInvitation;
import com.google.api.services.classroom.model.ListCourseWorkResponse;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.api.services.classroom.model.ListGuardiansResponse;
import com.google.api.services.classroom.model.ListStudentSubmissionsResponse;
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Name;
import com.google.api.services.classroom.model.Student;
import com.google.api.services.classroom.model.StudentSubmission;
import com.google.api.services.classroom.model.UserProfile;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.gmail.model.Message;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class LocalGoogleApis {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    /** The user id of the one caller, the teacher ("me"). */
    private static final String ME = "100000000000";
    private static final Pattern DRIVE_TERM = Pattern.compile("\\s*(?:(name|mimeType)\\s*(=|!=)\\s*'((?:[^'\\\\]|\\\\.)*)'"
            + "|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false))\\s*(?:and\\s+|$)");

    private final HttpServer server;
    private final java.io.File mailDir;
    private long lastId = Long.parseLong(ME);
    private final Map<String, Course> courses = new LinkedHashMap<>();
    private final Map<String, List<Student>> students = new HashMap<>();
    private final List<Guardian> guardians = new ArrayList<>();
    private final Map<String, CourseWork> courseWork = new LinkedHashMap<>();
    private final Map<String, StudentSubmission> submissions = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, File> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploaded = new HashMap<>();

    private LocalGoogleApis(java.io.File mailDir) throws IOException {
        this.mailDir = mailDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle); // the default executor: one thread, one call at a time
    }

    /** Binds 127.0.0.1 on a free port. */
    public static LocalGoogleApis start(java.io.File mailDir) throws IOException {
        LocalGoogleApis apis = new LocalGoogleApis(mailDir);
        apis.server.start();
        return apis;
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public java.io.File mailDir() {
        return mailDir;
    }

    public void stop() {
        server.stop(0);
    }

    private Object route(Call c) throws IOException {
        // Classroom v1
        if (c.at("POST", "v1/courses")) return createCourse(c.body(Course.class));
        if (c.at("GET", "v1/courses")) return listCourses(c);
        if (c.at("POST", "v1/courses/*/students")) return createStudent(course(c.arg(0)), c.body(Student.class));
        if (c.at("GET", "v1/courses/*/students")) {
            ListStudentsResponse response = new ListStudentsResponse();
            return response.setStudents(page(students(course(c.arg(0))), c, 30, response));
        }
        if (c.at("POST", "v1/userProfiles/*/guardianInvitations")) return inviteGuardian(c.arg(0), c.body(GuardianInvitation.class));
        if (c.at("GET", "v1/userProfiles/*/guardians")) return listGuardians(c);
        if (c.at("POST", "v1/courses/*/courseWork")) return createCourseWork(course(c.arg(0)), c.body(CourseWork.class));
        if (c.at("GET", "v1/courses/*/courseWork")) return listCourseWork(c);
        if (c.at("GET", "v1/courses/*/courseWork/*")) return courseWork(course(c.arg(0)), c.arg(1));
        if (c.at("GET", "v1/courses/*/courseWork/*/studentSubmissions")) return listSubmissions(c);
        if (c.at("PATCH", "v1/courses/*/courseWork/*/studentSubmissions/*")) return patchSubmission(c);
        // Drive v3 (media downloads come to download/drive/v3/files/ID?alt=media)
        if (c.at("GET", "drive/v3/files")) return listFiles(c);
        if (c.at("POST", "drive/v3/files")) return pick(createFile(c.body(File.class), null), c.param("fields"));
        if (c.at("POST", "upload/drive/v3/files")) return upload(c);
        if (c.at("PUT", "upload/drive/v3/files")) return uploadChunk(c);
        if (c.at("GET", "drive/v3/files/*") || c.at("GET", "download/drive/v3/files/*")) return getFile(c);
        if (c.at("DELETE", "drive/v3/files/*")) {
            deleteFile(file(c.arg(0)).getId());
            return new Raw(204, null, new byte[0]);
        }
        // Gmail v1
        if (c.at("POST", "gmail/v1/users/*/messages/send")) return sendMail(c.body(Message.class));
        throw new Failure(404, "Method not found: " + c.method + " /" + String.join("/", c.path));
    }

    // ---- Classroom ----

    private Course createCourse(Course course) {
        if (course.getName() == null) throw new Failure(400, "name is required");
        String now = Instant.now().toString();
        course.setId(newId()).setOwnerId(me(course.getOwnerId() == null ? "me" : course.getOwnerId()))
                .setCreationTime(now).setUpdateTime(now);
        if (course.getCourseState() == null) course.setCourseState("PROVISIONED");
        courses.put(course.getId(), course);
        students.put(course.getId(), new ArrayList<>());
        return course;
    }

    private ListCoursesResponse listCourses(Call c) {
        // Only "me" is turned into an id here, while Classroom also resolves an e-mail address for
        // teacherId; here an address matches only a course whose ownerId was given as that same
        // text.
        String teacherId = c.param("teacherId") == null ? null : me(c.param("teacherId"));
        List<String> states = c.query.get("courseStates");
        List<Course> found = new ArrayList<>();
        for (Course course : courses.values()) {
            if ((teacherId == null || teacherId.equals(course.getOwnerId()))
                    && (states == null || states.contains(course.getCourseState()))) {
                found.add(course);
            }
        }
        ListCoursesResponse response = new ListCoursesResponse();
        return response.setCourses(page(found, c, 100, response));
    }

    private Course course(String id) {
        Course course = courses.get(id);
        if (course == null) throw new Failure(404, "Requested entity was not found.");
        return course;
    }

    private List<Student> students(Course course) {
        return students.get(course.getId());
    }

    private Student createStudent(Course course, Student student) {
        UserProfile profile = student.getProfile() == null ? new UserProfile() : student.getProfile();
        String key = student.getUserId() != null ? student.getUserId() : profile.getEmailAddress();
        if (key == null) throw new Failure(400, "userId is required");
        String userId = userIdFor(key) != null ? userIdFor(key) : key.contains("@") ? newId() : key;
        if (profile.getEmailAddress() == null && key.contains("@")) profile.setEmailAddress(key);
        profile.setId(userId);
        fillName(profile);
        student.setUserId(userId).setCourseId(course.getId()).setProfile(profile);
        for (Student other : students(course)) {
            if (other.getUserId().equals(userId)) throw new Failure(409, "Requested entity already exists");
        }
        students(course).add(student);
        for (CourseWork work : courseWork.values()) {
            if (work.getCourseId().equals(course.getId())) addSubmission(work, userId);
        }
        return student;
    }

    /** The user id of the student known by this id or e-mail address, or null. */
    private String userIdFor(String idOrEmail) {
        for (List<Student> list : students.values()) {
            for (Student s : list) {
                if (s.getUserId().equals(idOrEmail) || idOrEmail.equalsIgnoreCase(s.getProfile().getEmailAddress())) {
                    return s.getUserId();
                }
            }
        }
        return null;
    }

    private static void fillName(UserProfile profile) {
        Name name = profile.getName() == null ? new Name() : profile.getName();
        if (name.getFullName() == null && (name.getGivenName() != null || name.getFamilyName() != null)) {
            name.setFullName(((name.getGivenName() == null ? "" : name.getGivenName()) + " "
                    + (name.getFamilyName() == null ? "" : name.getFamilyName())).trim());
        }
        profile.setName(name);
    }

    private GuardianInvitation inviteGuardian(String studentId, GuardianInvitation invitation) throws IOException {
        String userId = userIdFor(studentId);
        if (userId == null) throw new Failure(404, "Requested entity was not found.");
        if (invitation.getInvitedEmailAddress() == null) throw new Failure(400, "invitedEmailAddress is required");
        Object given = invitation.remove("guardianProfile");
        UserProfile profile = given == null ? new UserProfile() : JSON.fromString(JSON.toString(given), UserProfile.class);
        String guardianId = newId();
        profile.setId(guardianId).setEmailAddress(invitation.getInvitedEmailAddress());
        fillName(profile);
        guardians.add(new Guardian().setStudentId(userId).setGuardianId(guardianId)
                .setInvitedEmailAddress(invitation.getInvitedEmailAddress()).setGuardianProfile(profile));
        return invitation.setInvitationId(newId()).setStudentId(userId).setState("COMPLETE")
                .setCreationTime(Instant.now().toString());
    }

    private ListGuardiansResponse listGuardians(Call c) {
        String userId = c.arg(0).equals("-") ? null : userIdFor(c.arg(0));
        if (!c.arg(0).equals("-") && userId == null) throw new Failure(404, "Requested entity was not found.");
        String invited = c.param("invitedEmailAddress");
        List<Guardian> found = new ArrayList<>();
        for (Guardian g : guardians) {
            if ((userId == null || userId.equals(g.getStudentId()))
                    && (invited == null || invited.equalsIgnoreCase(g.getInvitedEmailAddress()))) {
                found.add(g);
            }
        }
        ListGuardiansResponse response = new ListGuardiansResponse();
        return response.setGuardians(page(found, c, 30, response));
    }

    private CourseWork createCourseWork(Course course, CourseWork work) {
        if (work.getTitle() == null || work.getWorkType() == null) throw new Failure(400, "title and workType are required");
        String now = Instant.now().toString();
        work.setId(newId()).setCourseId(course.getId()).setCreatorUserId(ME).setCreationTime(now).setUpdateTime(now)
                .setAssociatedWithDeveloper(true);
        if (work.getState() == null) work.setState("DRAFT");
        courseWork.put(work.getId(), work);
        for (Student student : students(course)) {
            addSubmission(work, student.getUserId());
        }
        return work;
    }

    private void addSubmission(CourseWork work, String userId) {
        String now = Instant.now().toString();
        StudentSubmission s = new StudentSubmission().setId(newId()).setCourseId(work.getCourseId())
                .setCourseWorkId(work.getId()).setUserId(userId).setState("NEW").setCreationTime(now)
                .setUpdateTime(now).setCourseWorkType(work.getWorkType()).setAssociatedWithDeveloper(true);
        submissions.put(s.getId(), s);
    }

    private ListCourseWorkResponse listCourseWork(Call c) {
        Course course = course(c.arg(0));
        List<String> states = c.query.getOrDefault("courseWorkStates", Collections.singletonList("PUBLISHED"));
        List<CourseWork> found = new ArrayList<>();
        for (CourseWork work : courseWork.values()) {
            if (work.getCourseId().equals(course.getId()) && states.contains(work.getState())) {
                found.add(0, work); // newest first, as Google's default order updateTime desc
            }
        }
        ListCourseWorkResponse response = new ListCourseWorkResponse();
        return response.setCourseWork(page(found, c, 100, response));
    }

    private CourseWork courseWork(Course course, String id) {
        CourseWork work = courseWork.get(id);
        if (work == null || !work.getCourseId().equals(course.getId())) throw new Failure(404, "Requested entity was not found.");
        return work;
    }

    private ListStudentSubmissionsResponse listSubmissions(Call c) {
        Course course = course(c.arg(0));
        String workId = c.arg(1).equals("-") ? null : courseWork(course, c.arg(1)).getId();
        // The exact stored user id is compared here, so an e-mail address, which Classroom also
        // accepts for this parameter, never matches, because createStudent never stores an id
        // containing '@'.
        String userId = c.param("userId");
        List<StudentSubmission> found = new ArrayList<>();
        for (StudentSubmission s : submissions.values()) {
            if (s.getCourseId().equals(course.getId()) && (workId == null || workId.equals(s.getCourseWorkId()))
                    && (userId == null || userId.equals(s.getUserId()))) {
                found.add(s);
            }
        }
        ListStudentSubmissionsResponse response = new ListStudentSubmissionsResponse();
        return response.setStudentSubmissions(page(found, c, 100, response));
    }

    private StudentSubmission patchSubmission(Call c) throws IOException {
        CourseWork work = courseWork(course(c.arg(0)), c.arg(1));
        StudentSubmission stored = submissions.get(c.arg(2));
        if (stored == null || !stored.getCourseWorkId().equals(work.getId())) throw new Failure(404, "Requested entity was not found.");
        String mask = c.param("updateMask");
        if (mask == null) throw new Failure(400, "updateMask is required");
        StudentSubmission change = c.body(StudentSubmission.class);
        for (String field : mask.split(",")) {
            field = field.trim();
            if (!field.equals("draftGrade") && !field.equals("assignedGrade")) {
                throw new Failure(400, "updateMask: " + field + " cannot be changed by a teacher");
            }
            stored.set(field, change.get(field));
        }
        return stored.setUpdateTime(Instant.now().toString());
    }

    // ---- Drive ----

    private File createFile(File meta, byte[] content) {
        List<String> parents = meta.getParents() == null || meta.getParents().isEmpty()
                ? Collections.singletonList("root") : meta.getParents();
        boolean appData = false;
        for (String parent : parents) {
            if (!parent.equals("root") && !parent.equals("appDataFolder")) file(parent);
            appData |= parent.equals("appDataFolder") || file(parent).getSpaces().contains("appDataFolder");
        }
        meta.setId(newId()).setKind("drive#file").setParents(parents).setTrashed(false)
                .setSpaces(Collections.singletonList(appData ? "appDataFolder" : "drive"))
                .setCreatedTime(new DateTime(System.currentTimeMillis())).setModifiedTime(new DateTime(System.currentTimeMillis()));
        if (meta.getName() == null) meta.setName("Untitled");
        if (meta.getMimeType() == null) meta.setMimeType("application/octet-stream");
        if (content != null) {
            contents.put(meta.getId(), content);
            meta.setSize((long) content.length);
        }
        files.put(meta.getId(), meta);
        return meta;
    }

    /** A file by id; "root" and "appDataFolder" stand for the two top folders. */
    private File file(String id) {
        File file = files.get(id);
        if (id.equals("root") || id.equals("appDataFolder")) {
            return new File().setId(id).setSpaces(Collections.singletonList(id.equals("root") ? "drive" : "appDataFolder"));
        }
        if (file == null) throw new Failure(404, "File not found: " + id + ".");
        return file;
    }

    /** Only the fields asked for (Google's default: kind, id, name, mimeType). */
    private static File pick(File file, String fields) {
        // Only flat, comma-separated names are understood here, while Drive's partial-response
        // syntax such as owners(displayName) selects subfields; here such a name is looked up
        // whole, finds nothing and is left out.
        String keys = fields == null ? "kind,id,name,mimeType" : fields;
        if (keys.trim().equals("*")) return file;
        File out = new File();
        for (String key : keys.split(",")) {
            Object value = file.get(key.trim());
            if (value != null) out.set(key.trim(), value);
        }
        return out;
    }

    private FileList listFiles(Call c) {
        List<String> spaces = Arrays.asList((c.param("spaces") == null ? "drive" : c.param("spaces")).split(","));
        String q = c.param("q") == null ? "" : c.param("q");
        matches(new File().setParents(Collections.emptyList()).setTrashed(false), q); // a q it cannot read fails even with no files
        List<File> found = new ArrayList<>();
        for (File file : files.values()) {
            if (spaces.contains(file.getSpaces().get(0)) && matches(file, q)) {
                found.add(file);
            }
        }
        FileList response = new FileList().setKind("drive#fileList").setIncompleteSearch(false);
        List<File> shown = new ArrayList<>();
        // Only the part inside files(...) is applied, to each file, while Drive returns only the
        // fields named. Here the list's own fields such as kind and nextPageToken are always sent,
        // and a fields value without files(...) sends every field of each file.
        String fields = c.param("fields");
        for (File file : page(found, c, 100, response)) {
            shown.add(pick(file, fields == null ? null : fields.contains("files(")
                    ? fields.replaceAll("(?s).*files\\(([^)]*)\\).*", "$1") : "*"));
        }
        return response.setFiles(shown);
    }

    /** The q forms: name = '...', mimeType = '...' (or !=), 'ID' in parents, trashed = true|false, joined by and. */
    private static boolean matches(File file, String q) {
        Matcher m = DRIVE_TERM.matcher(q);
        boolean match = true;
        for (int at = 0; at < q.length() && !q.substring(at).trim().isEmpty(); at = m.end()) {
            // Any other Drive query syntax is refused here with 400, including or, not, contains,
            // parentheses and terms on other fields, even though Drive accepts them.
            if (!m.region(at, q.length()).lookingAt()) throw new Failure(400, "Invalid Value: q");
            if (m.group(1) != null) {
                String value = m.group(3).replaceAll("\\\\(.)", "$1");
                Object actual = m.group(1).equals("name") ? file.getName() : file.getMimeType();
                match &= value.equals(actual) == m.group(2).equals("=");
            } else if (m.group(4) != null) {
                match &= file.getParents().contains(m.group(4).replaceAll("\\\\(.)", "$1"));
            } else {
                match &= file.getTrashed() == Boolean.parseBoolean(m.group(5));
            }
        }
        return match;
    }

    private Object upload(Call c) throws IOException {
        String type = c.param("uploadType");
        if ("resumable".equals(type)) {
            File meta = c.body(File.class);
            if (meta.getMimeType() == null) meta.setMimeType(c.headers.getFirst("X-Upload-Content-Type"));
            String uploadId = newId();
            uploads.put(uploadId, meta);
            uploaded.put(uploadId, new ByteArrayOutputStream());
            String fields = c.param("fields") == null ? "" : "&fields=" + URLEncoder.encode(c.param("fields"), "UTF-8");
            return new Raw(200, null, new byte[0]).header("Location",
                    rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId + fields);
        }
        if ("multipart".equals(type)) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(c.headers.getFirst("Content-Type")));
            if (!boundary.find()) throw new Failure(400, "multipart body without boundary");
            File meta = null;
            byte[] media = null;
            String mediaType = null;
            for (String part : new String(c.body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (part.startsWith("--") || split < 0) continue;
                String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                if (meta == null) {
                    meta = JSON.fromString(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), File.class);
                } else {
                    media = content.getBytes(StandardCharsets.ISO_8859_1);
                    Matcher t = Pattern.compile("(?i)content-type:\\s*([^\r\n;]+)").matcher(part.substring(0, split));
                    mediaType = t.find() ? t.group(1).trim() : null;
                }
            }
            if (meta == null || media == null) throw new Failure(400, "multipart body needs metadata and media");
            if (meta.getMimeType() == null) meta.setMimeType(mediaType);
            return pick(createFile(meta, media), c.param("fields"));
        }
        if ("media".equals(type)) {
            return pick(createFile(new File().setMimeType(c.headers.getFirst("Content-Type")), c.body), c.param("fields"));
        }
        throw new Failure(400, "Invalid Value: uploadType");
    }

    /** A resumable upload's PUT: Content-Range "bytes A-B/TOTAL", "bytes A-B/*" (more follows) or "bytes * /TOTAL". */
    private Object uploadChunk(Call c) throws IOException {
        String uploadId = String.valueOf(c.param("upload_id"));
        ByteArrayOutputStream data = uploaded.get(uploadId);
        if (data == null) throw new Failure(404, "No such upload: " + uploadId);
        Matcher range = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(String.valueOf(c.headers.getFirst("Content-Range")));
        boolean ranged = range.matches();
        if (!ranged || range.group(1) != null) {
            byte[] had = data.toByteArray();
            data.reset();
            data.write(had, 0, ranged ? (int) Math.min(Long.parseLong(range.group(1)), had.length) : 0);
        }
        data.write(c.body);
        if (ranged && (range.group(2).equals("*") || data.size() < Long.parseLong(range.group(2)))) {
            Raw incomplete = new Raw(308, null, new byte[0]);
            return data.size() == 0 ? incomplete : incomplete.header("Range", "bytes=0-" + (data.size() - 1));
        }
        uploaded.remove(uploadId);
        return pick(createFile(uploads.remove(uploadId), data.toByteArray()), c.param("fields"));
    }

    private Object getFile(Call c) {
        File file = file(c.arg(0));
        if (!"media".equals(c.param("alt"))) return pick(file, c.param("fields"));
        byte[] bytes = contents.get(file.getId());
        if (bytes == null) throw new Failure(403, "Only files with binary content can be downloaded.");
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(c.headers.getFirst("Range")));
        if (bytes.length == 0 || !range.matches()) return new Raw(200, file.getMimeType(), bytes);
        int from = (int) Math.min(Long.parseLong(range.group(1)), bytes.length - 1);
        int to = range.group(2).isEmpty() ? bytes.length - 1 : (int) Math.min(Long.parseLong(range.group(2)), bytes.length - 1);
        return new Raw(206, file.getMimeType(), Arrays.copyOfRange(bytes, from, to + 1))
                .header("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
    }

    private void deleteFile(String id) {
        files.remove(id);
        contents.remove(id);
        for (File child : new ArrayList<>(files.values())) {
            if (child.getParents().contains(id)) deleteFile(child.getId());
        }
    }

    // ---- Gmail ----

    private Message sendMail(Message message) throws IOException {
        // This error comes only when raw is missing, and the message is stored without reading its
        // headers. Gmail instead takes the recipients from the To, Cc and Bcc headers and refuses
        // a message that has none.
        if (message.getRaw() == null) throw new Failure(400, "Recipient address required");
        String id = Long.toHexString(Long.parseLong(newId()));
        mailDir.mkdirs();
        Files.write(new java.io.File(mailDir, id + ".eml").toPath(), message.decodeRaw());
        return new Message().setId(id).setThreadId(id).setLabelIds(Collections.singletonList("SENT"));
    }

    // ---- HTTP ----

    private String newId() {
        return String.valueOf(++lastId);
    }

    private static String me(String id) {
        return id.equals("me") ? ME : id;
    }

    /** The page the call's pageToken and pageSize name; nextPageToken goes into the response. */
    private static <T> List<T> page(List<T> all, Call c, int defaultSize, GenericJson response) {
        // Page tokens here are the decimal index of the page's first item; for example, after a
        // first page of 30 the token is "30". Google's tokens are opaque strings. A token that is
        // not a number fails in parseInt, and handle answers 400.
        int from = c.param("pageToken") == null || c.param("pageToken").isEmpty() ? 0 : Integer.parseInt(c.param("pageToken"));
        int size = c.param("pageSize") == null || Integer.parseInt(c.param("pageSize")) <= 0 ? defaultSize : Integer.parseInt(c.param("pageSize"));
        if (from < 0 || from > all.size()) throw new Failure(400, "Invalid pageToken");
        int to = Math.min(all.size(), from + size);
        if (to < all.size()) response.set("nextPageToken", String.valueOf(to));
        // Classroom leaves an empty list out of its answer; Drive sends "files": []
        return from == to && !(response instanceof FileList) ? null : new ArrayList<>(all.subList(from, to));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Raw reply;
            try {
                Object result = route(new Call(exchange));
                reply = result instanceof Raw ? (Raw) result
                        : new Raw(200, "application/json; charset=UTF-8", JSON.toString(result).getBytes(StandardCharsets.UTF_8));
            } catch (Failure f) {
                reply = error(f.code, f.getMessage());
            } catch (RuntimeException e) {
                reply = error(e instanceof IllegalArgumentException ? 400 : 500, String.valueOf(e));
            }
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /** Google's error body: {"error":{"code":404,"message":"...","status":"NOT_FOUND"}}. */
    private static Raw error(int code, String message) throws IOException {
        String status = code == 400 ? "INVALID_ARGUMENT" : code == 403 ? "PERMISSION_DENIED" : code == 404 ? "NOT_FOUND"
                : code == 409 ? "ALREADY_EXISTS" : "INTERNAL";
        GenericJson body = new GenericJson().set("error", new GenericJson().set("code", code).set("message", message).set("status", status));
        return new Raw(code, "application/json; charset=UTF-8", JSON.toString(body).getBytes(StandardCharsets.UTF_8));
    }

    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Raw {
        final int code;
        final String type;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Raw(int code, String type, byte[] bytes) {
            this.code = code;
            this.type = type;
            this.bytes = bytes;
        }

        Raw header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** One request: method (X-HTTP-Method-Override counts, as for PATCH), path segments, query, body. */
    private static final class Call {
        final String method;
        final String[] path;
        final Map<String, List<String>> query = new HashMap<>();
        final Headers headers;
        final byte[] body;
        final List<String> args = new ArrayList<>();

        Call(HttpExchange exchange) throws IOException {
            headers = exchange.getRequestHeaders();
            String override = headers.getFirst("X-HTTP-Method-Override");
            method = override != null ? override.toUpperCase() : exchange.getRequestMethod();
            String[] segments = exchange.getRequestURI().getRawPath().replaceAll("^/+", "").split("/");
            path = new String[segments.length];
            for (int i = 0; i < segments.length; i++) {
                path[i] = URLDecoder.decode(segments[i].replace("+", "%2B"), "UTF-8");
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String encoding = headers.getFirst("Content-Encoding");
            try (InputStream in = encoding != null && encoding.contains("gzip")
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        boolean at(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != path.length) return false;
            args.clear();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) args.add(path[i]);
                else if (!parts[i].equals(path[i])) return false;
            }
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        <T> T body(Class<T> type) {
            try {
                return body.length == 0 ? type.getDeclaredConstructor().newInstance()
                        : JSON.fromString(new String(body, StandardCharsets.UTF_8), type);
            } catch (IOException | ReflectiveOperationException | RuntimeException e) {
                throw new Failure(400, "Invalid JSON payload received. " + e.getMessage());
            }
        }
    }
}
