package com.fennenia.meditlistener;

import com.alibaba.fastjson.JSONObject;
import com.fennenia.meditlistener.context.RegistryPathContextHolder;
import com.fennenia.meditlistener.controller.MeditController;
import com.fennenia.meditlistener.entity.ScanFileUploadTask;
import com.fennenia.meditlistener.entity.SorealInfo;
import com.fennenia.meditlistener.listener.MeditProcessListener;
import com.fennenia.meditlistener.listener.MeditProjectListener;
import com.fennenia.meditlistener.repository.ScanFileUploadTaskRepository;
import com.fennenia.meditlistener.repository.SorealInfoRepository;
import com.fennenia.meditlistener.service.FileWatcherService;
import com.fennenia.meditlistener.service.LinkPicTools;
import com.fennenia.meditlistener.service.SorealService;
import com.fennenia.meditlistener.utils.RegistryPath;
import com.fennenia.meditlistener.utils.RegistryUtil;
import com.sun.net.httpserver.HttpServer;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

/**
 * The program as it joins itself, on the stand-ins of stubs/ (REGISTRY_FILE, stubs/bin on PATH, LinkPicTools),
 * with MongoDB from mongo-java-server, a Medit_Link_China.exe process and a receiver on 127.0.0.1:10300 for SoReal.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MeditListenerApplicationTests {

    /**
     * Every path hangs off the folder holding the file named by REGISTRY_FILE; if that variable is
     * unset, Paths.get receives null and class initialisation fails.
     */
    private static final Path DATA = Paths.get(System.getenv("REGISTRY_FILE")).getParent();
    private static final Path BASE = DATA.resolve("medit/base");
    private static final Path EXPORT = DATA.resolve("medit/export");
    /**
     * Case folder where project files are written to trigger order sync; startMachine creates it.
     */
    private static final Path CASE = BASE.resolve("Operation/GroupID_1/Case/CaseID_1");
    /**
     * Shared by all tests; its port is known only after startMachine binds it.
     */
    private static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    /**
     * Requests the receiver got, each parsed as JSON with its URI path added under "path"; receive
     * drains it.
     */
    private static final BlockingQueue<JSONObject> RECEIVED = new LinkedBlockingQueue<>();
    /** SoReal drops the next request unanswered */
    private static final AtomicBoolean REFUSE = new AtomicBoolean();
    private static HttpServer soreal;
    /**
     * Reassigned by listenersFollowMeditAndTheSync, so stopMachine destroys whichever process is
     * current.
     */
    private static Process medit;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private SorealInfoRepository sorealInfoRepository;

    @Autowired
    private ScanFileUploadTaskRepository scanFileUploadTaskRepository;

    @BeforeAll
    static void startMachine() throws Exception {
        // Removes the medit tree from an earlier run, so the listeners start with empty case and
        // export folders.
        FileSystemUtils.deleteRecursively(DATA.resolve("medit"));
        Files.createDirectories(CASE);
        Files.createDirectories(BASE.resolve("Operation/GroupID_2")); // a group without a Case folder
        Files.createDirectories(EXPORT);
        // Bound before the Spring context starts, because the property supplier in mongo reads the
        // bound port.
        MONGO.bind();
        medit = startMedit();
        soreal = HttpServer.create(new InetSocketAddress("127.0.0.1", 10300), 0);
        // A single handler for every path records requests rather than routing them, so tests
        // filter by path in receive.
        soreal.createContext("/", exchange -> {
            // compareAndSet makes the drop one-shot: the first request after REFUSE is set is
            // closed unanswered, nothing is recorded, and REFUSE resets. A test that sets it
            // therefore passes only if a later matching request arrives.
            if (REFUSE.compareAndSet(true, false)) {
                exchange.close();
                return;
            }
            JSONObject request = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            request.put("path", exchange.getRequestURI().getPath());
            RECEIVED.add(request);
            // Length -1 sends status 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        soreal.start();
    }

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        // The supplier runs when the context resolves the property and reports whatever port MONGO
        // bound to.
        registry.add("mongo-plus.data.mongodb.port", () -> String.valueOf(MONGO.getLocalAddress().getPort()));
    }

    @AfterAll
    static void stopMachine() {
        medit.destroy();
        soreal.stop(0);
    }

    @BeforeEach
    void forgetReceived() {
        // Without this, requests left over from an earlier test could satisfy receive in the next
        // one.
        RECEIVED.clear();
    }

    @Test
    void startsWithLinkPicToolsOnlyWhereSorealIsInstalled() {
        assertThat(RegistryPathContextHolder.get(RegistryPath.SOREAL.getName())).isEqualTo(DATA.resolve("soreal").toString());
        assertThat(context.getBean(LinkPicTools.class)).isNotNull();
        // Builds a separate small context without LinkPicTools, using a mocked service and
        // repository. It must still start, showing that MeditController and FileWatcherService do
        // not need that bean.
        new ApplicationContextRunner().withUserConfiguration(MeditController.class, FileWatcherService.class)
                .withBean(SorealService.class, () -> mock(SorealService.class))
                .withBean(ScanFileUploadTaskRepository.class, () -> mock(ScanFileUploadTaskRepository.class))
                .withBean(ThreadPoolTaskScheduler.class)
                .run(withoutSoreal -> assertThat(withoutSoreal).hasNotFailed());
    }

    @Test
    void directoryPathsComeFromTheRegistry() {
        Map<String, String> paths = new HashMap<>();
        // The base and previous paths end with a slash and the export path does not; the map must
        // match exactly.
        paths.put("baseDirectoryPath", BASE + "/");
        paths.put("exportDirectoryPath", EXPORT.toString());
        paths.put("preBaseDirectoryPath", DATA.resolve("medit/previous") + "/");
        assertThat(rest.getForObject("/medit/getDirectoryPath", Map.class)).isEqualTo(paths);
        // The second endpoint must return the same map, and the third returns the path registered
        // under RegistryPath.SOREAL as plain text.
        assertThat(rest.getForObject("/medit/getDirectoryPath2", Map.class)).isEqualTo(paths);
        assertThat(rest.getForObject("/medit/getDirectoryPath3", String.class)).isEqualTo(DATA.resolve("soreal").toString());
    }

    @Test
    void absentRegistryValuesReadAsEmpty() {
        // A missing value yields an empty result from both helpers instead of an exception.
        assertThat(RegistryUtil.readKey(RegistryPath.SOREAL.getName(), "NoSuchValue")).isEmpty();
        assertThat(RegistryUtil.getRegistryInfo("HKEY_CURRENT_USER\\" + RegistryPath.MEDIT.getName(), "NoSuchValue")).isEmpty();
    }

    @Test
    void sorealOpensAndClosesTheSync() {
        // The data field of each endpoint reports the flag, and after each step the stored record
        // must agree with it.
        assertThat(data("sorealOpensMedit")).isEqualTo(true);
        assertThat(data("isSoRealOpen")).isEqualTo(true);
        assertThat(sorealInfoRepository.getOne().getIsSoRealOpen()).isTrue();
        assertThat(data("sorealClosesMedit")).isEqualTo(true);
        assertThat(data("isSoRealOpen")).isEqualTo(false);
        assertThat(sorealInfoRepository.getOne().getIsSoRealOpen()).isFalse();
    }

    @Test
    void getOneMakesAClosedRecordWhenThereIsNone() {
        // Deletes every record by id first, so getOne has to create one.
        sorealInfoRepository.removeBatchByIds(sorealInfoRepository.list().stream().map(SorealInfo::getId).collect(Collectors.toList()));
        SorealInfo sorealInfo = sorealInfoRepository.getOne();
        assertThat(sorealInfo.getId()).isNotNull();
        assertThat(sorealInfo.getIsSoRealOpen()).isFalse();
    }

    @Test
    void meditIsInstalled() {
        assertThat(data("isMeditInstalled")).isEqualTo(true);
    }

    @Test
    void snapshotIsSaved() throws Exception {
        // The endpoint reports zero; deleting the preview succeeds only if the call wrote it, and
        // the deletion also keeps later runs repeatable.
        assertThat(rest.getForObject("/medit/testSaveSnapshotEx", Integer.class)).isZero();
        assertThat(Files.deleteIfExists(Paths.get("C:\\Users\\admin\\Desktop\\preview.png"))).isTrue();
    }

    @Test
    void listenersFollowMeditAndTheSync() throws Exception {
        data("sorealOpensMedit");
        // Both static flags come up once sync is opened while the named process runs.
        await(() -> MeditProcessListener.isOpenListening && MeditProjectListener.startWatch);
        // Killing the process must clear both flags.
        medit.destroy();
        await(() -> !MeditProcessListener.isOpenListening && !MeditProjectListener.startWatch);
        // Only the process listener flag is awaited after the restart, before closing sync clears
        // both.
        medit = startMedit();
        await(() -> MeditProcessListener.isOpenListening);
        data("sorealClosesMedit");
        await(() -> !MeditProcessListener.isOpenListening && !MeditProjectListener.startWatch);
    }

    @Test
    void orderIsSentToSoreal() throws Exception {
        openSync();
        // Project file without a Date, written first; the assertions below expect the first order
        // request recorded to be the dated one.
        Files.write(CASE.resolve("undated.colLabProject"), Arrays.asList("<Project>", "    <PatientName>Li Si</PatientName>", "</Project>"));
        // The next request, whichever it is, gets dropped, so the order must still arrive
        // afterwards.
        REFUSE.set(true);
        Files.write(CASE.resolve("order.colLabProject"), Arrays.asList("<Project>",
                "    <PatientName>Zhang San</PatientName>",
                "    <Date>2024-05-06T10:20:30</Date>",
                "    <Tooth>", "        <FDI>11</FDI>", "        <Category>Crown</Category>",
                "        <Material>Zirconia</Material>", "        <Option>A2</Option>",
                "        <Connected>true</Connected>", "    </Tooth>",
                "    <Tooth>", "        <FDI>12</FDI>", "        <Connected>false</Connected>", "    </Tooth>",
                "</Project>"));
        JSONObject order = receive("/localNet/medit/createMeditTemporaryOrder");
        assertThat(order.getString("patientName")).isEqualTo("Zhang San");
        // createTime is the Date read as local time in the system zone, in epoch seconds.
        assertThat(order.getLong("createTime")).isEqualTo(LocalDateTime.of(2024, 5, 6, 10, 20, 30).atZone(ZoneId.systemDefault()).toEpochSecond());
        // Tooth 12 carries only FDI and Connected, so its other keys must be absent from the JSON.
        assertThat(order.getJSONArray("teeth")).isEqualTo(JSONObject.parseArray("[{\"color\":\"A2\",\"isConnect\":true,\"material\":\"Zirconia\",\"repairType\":\"Crown\",\"toothNumber\":\"11\"},"
                + "{\"isConnect\":false,\"toothNumber\":\"12\"}]"));
    }

    @Test
    void scansAreSentWithAPreview() throws Exception {
        openSync();
        REFUSE.set(true);
        // The folder name holds eight date digits, a hyphen and the patient name, and both values
        // are parsed from it.
        Path folder = Files.createDirectory(EXPORT.resolve("20240506-Zhang San"));
        // Two PLY files and one STL.
        for (String name : new String[]{"upperjaw.ply", "lowerjaw.ply", "upperjaw.stl"}) {
            Files.write(folder.resolve(name), new byte[]{1, 2, 3});
        }
        JSONObject scan = receive("/localNet/medit/uploadMeditScanFile");
        // The folder name has no time, so createTime is the start of that day in the system zone.
        assertThat(scan.getLong("createTime")).isEqualTo(LocalDate.of(2024, 5, 6).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        assertThat(scan.getString("patientName")).isEqualTo("Zhang San");
        // The STL is left out when PLY files are present, and the generated preview.png joins the
        // list.
        assertThat(scan.getJSONArray("filePathList")).containsExactlyInAnyOrder(folder.resolve("upperjaw.ply").toString(),
                folder.resolve("lowerjaw.ply").toString(), folder.resolve("preview.png").toString());
        assertThat(folder.resolve("preview.png")).exists();
        List<ScanFileUploadTask> tasks = scanFileUploadTaskRepository.lambdaQuery().eq(ScanFileUploadTask::getFolderName, "20240506-Zhang San").list();
        // Three tasks are recorded for this folder, each marked uploaded.
        assertThat(tasks).hasSize(3).allMatch(ScanFileUploadTask::getIsUploaded);
    }

    @Test
    void scanFolderNamesAndStlOnlyFolders() throws Exception {
        openSync();
        // Five files in four folders: a non-digit prefix, eight letters before the hyphen, digits
        // with no name, and an STL-only folder.
        for (String name : new String[]{"scan-Li Si/a.ply", "abcdefgh-Zhao Liu/c.ply", "20240507/b.ply", "20240508-Wang Wu/upper.stl", "20240508-Wang Wu/lower.stl"}) {
            Files.createDirectories(EXPORT.resolve(name).getParent());
            Files.write(EXPORT.resolve(name), new byte[]{1});
        }
        Map<String, JSONObject> scans = new HashMap<>();
        // One upload per folder; each is keyed by the parent folder of its first path, because
        // arrival order is not fixed.
        for (int i = 0; i < 4; i++) {
            JSONObject scan = receive("/localNet/medit/uploadMeditScanFile");
            scans.put(new File(scan.getJSONArray("filePathList").getString(0)).getParentFile().getName(), scan);
        }
        // Without a digit prefix there is no createTime, but the text after the hyphen is still
        // read as the name.
        assertThat(scans.get("scan-Li Si").getLong("createTime")).isNull();
        assertThat(scans.get("scan-Li Si").getString("patientName")).isEqualTo("Li Si");
        assertThat(scans.get("abcdefgh-Zhao Liu").getLong("createTime")).isNull();
        assertThat(scans.get("abcdefgh-Zhao Liu").getString("patientName")).isEqualTo("Zhao Liu");
        assertThat(scans.get("20240507").getLong("createTime")).isEqualTo(LocalDate.of(2024, 5, 7).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        // A digits-only folder gives a date and no name.
        assertThat(scans.get("20240507").getString("patientName")).isNull();
        // With no PLY files, the STLs are sent, plus the preview.
        assertThat(scans.get("20240508-Wang Wu").getJSONArray("filePathList")).containsExactlyInAnyOrder(EXPORT.resolve("20240508-Wang Wu/upper.stl").toString(),
                EXPORT.resolve("20240508-Wang Wu/lower.stl").toString(), EXPORT.resolve("20240508-Wang Wu/preview.png").toString());
    }

    /**
     * Reads the data field of the R-shaped JSON answer from a /medit endpoint.
     */
    private Object data(String endpoint) {
        return rest.getForObject("/medit/" + endpoint, Map.class).get("data");
    }

    /**
     * Opens sync and waits until the process listener has noticed the running process.
     */
    private void openSync() throws InterruptedException {
        data("sorealOpensMedit");
        await(() -> MeditProcessListener.isOpenListening);
    }

    private static Process startMedit() throws Exception {
        // bash exec -a replaces the shell with sleep under that name, so the process list shows it
        // until it is destroyed.
        return new ProcessBuilder("bash", "-c", "exec -a Medit_Link_China.exe sleep infinity").start();
    }

    private static JSONObject receive(String path) throws InterruptedException {
        // Each poll waits up to 20 seconds, and the wait restarts after every request;
        // non-matching requests are discarded.
        for (JSONObject request; (request = RECEIVED.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (path.equals(request.getString("path"))) {
                return request;
            }
        }
        // Reached when a poll times out with no matching request.
        throw new AssertionError("SoReal received no " + path);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 100 ms, up to 200 times, about 20 seconds in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Checks once more, so a timeout fails the test rather than letting it continue.
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
