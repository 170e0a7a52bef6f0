/*
 * Polls once a second whether Medit_Link_China.exe is running and whether the stored SoReal sync
 * flag is on, and starts or stops MeditProjectListener and FileWatcherService together so that
 * watching runs only while both hold. The static block reads the process state and registry paths
 * once at class load. Spring then calls run, which starts watching at once if both conditions
 * already hold and launches an endless polling thread. isOpenListening is the shared flag that
 * keeps start and stop from being repeated. The public static path fields are read elsewhere, for
 * example by MeditProjectListener to build its Operation folder path.
 */
package com.fennenia.meditlistener.listener;

import com.fennenia.meditlistener.models.MeditRegistryDto;
import com.fennenia.meditlistener.repository.SorealInfoRepository;
import com.fennenia.meditlistener.service.FileWatcherService;
import com.fennenia.meditlistener.utils.ProcessUtil;
import com.fennenia.meditlistener.utils.RegistryUtil;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * medit进程监控器，使用RegistryUtil读取注册表中medit的路径
 */
@Component
@Data
public class MeditProcessListener implements ApplicationRunner {

	private static final Logger log = LoggerFactory.getLogger(MeditProcessListener.class);

	/**
	 * 单例medit进程监控器
	 */
	private static volatile MeditProcessListener instance;

	private static boolean isMeditRunning;

	public static boolean isSoRealOpen;

	public static boolean isOpenListening = false;

	public static boolean isMeditInstalled;

	public static String meditBaseDirectoryPath;

	public static String exportDirectoryPath;

	public static boolean isStarted;

	@Autowired
	private MeditProjectListener meditProjectListener;

	@Autowired
	private FileWatcherService fileWatcherService;

	@Autowired
	private SorealInfoRepository sorealInfoRepository;

	static {
		log.info("初始化medit进程监控");
		// This is the state at class load; afterwards the polling thread overwrites it each tick,
		// so it holds the previous poll's result.
		isMeditRunning = ProcessUtil.isProcessRunning("Medit_Link_China.exe");
		try {
			// If the registry read throws, both path fields stay null and Medit is treated as not
			// installed.
			MeditRegistryDto directoryPath = RegistryUtil.getDirectoryPath();
			exportDirectoryPath = directoryPath.getExportDirectoryPath();
			meditBaseDirectoryPath = directoryPath.getBaseDirectoryPath();
			isMeditInstalled = true;
		} catch (Exception e) {
			isMeditInstalled = false;
		}
	}

	private MeditProcessListener() {

	}

	/**
	 * 单例创建medit进程监控器
	 * @return medit监控器实例
	 */
	public static MeditProcessListener getProcessListener() {
		if (instance == null) {
			synchronized (MeditProcessListener.class) {
				if (instance == null) {
					instance = new MeditProcessListener();
				}
			}
		}
		return instance;
	}

	/**
	 * 创建监控线程
	 * @param args incoming application arguments
	 */

	@Override
	public void run(ApplicationArguments args) {
		// The flag is re-read from the repository on every poll below, so turning sync on or off
		// later takes effect within about a second.
		isSoRealOpen = sorealInfoRepository.getOne().getIsSoRealOpen();
		if (isMeditRunning && isSoRealOpen) {
			log.info("项目启动时,medit即在运行,开启监听线程");
			isOpenListening = true;
			meditProjectListener.startWatching();
			fileWatcherService.startWatching();
		}

		// The loop has no exit condition; it ends only through the exception thrown when a sleep
		// is interrupted.
		Thread thread = new Thread(() -> {
			while (true) {
				boolean processRunning = ProcessUtil.isProcessRunning("Medit_Link_China.exe");
				if (processRunning && sorealInfoRepository.getOne().getIsSoRealOpen()) {
					if (!isOpenListening) {
						log.info("medit运行中，soreal开启了数据同步，监听当前处于关闭状态, 开启监听...");
						isOpenListening = true;
						meditProjectListener.startWatching();
						fileWatcherService.startWatching();
					}

				}

				// Stopping on process exit is checked separately from the sync flag, so either
				// condition alone is enough to close listening.
				if (!processRunning && isOpenListening) {
					log.info("medit已停止运行，关闭监听");
					isOpenListening = false;
					meditProjectListener.stopWatching();
					fileWatcherService.stopWatching();
				}

				// soreal关闭了同步，也要关闭监听
				if (!sorealInfoRepository.getOne().getIsSoRealOpen() && isOpenListening) {
					log.info("soreal数据同步已关闭，关闭监听");
					isOpenListening = false;
					meditProjectListener.stopWatching();
					fileWatcherService.stopWatching();
				}

				// 程序启动后开始监控medit运行情况，同步注册表中的导出数据路径和工程路径
				if (isMeditRunning) {
					MeditRegistryDto judgePath = RegistryUtil.getDirectoryPath();

					// 判断medit路径是否变化
					if (!judgePath.getExportDirectoryPath().equals(exportDirectoryPath)) {
						log.info("medit导入文件路径已改变,更新为:{}", judgePath.getExportDirectoryPath());
						exportDirectoryPath = judgePath.getExportDirectoryPath();
					}

					if (!judgePath.getBaseDirectoryPath().equals(meditBaseDirectoryPath)) {
						log.info("medit工程文件路径已改变,更新为:{}", judgePath.getBaseDirectoryPath());
						meditBaseDirectoryPath = judgePath.getBaseDirectoryPath();
					}
				}

				// This update must come after the path check so that the check above sees the
				// previous tick's state.
				isMeditRunning = processRunning;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		thread.start();
	}
}
