/*
 * Watches Medit project folders through one shared WatchService. Start-up registers the Case
 * directory of each GroupID_ folder under the base path's Operation folder, plus every case
 * already inside it. It then runs two threads. One takes watch events, queues new CaseID_
 * directories in casePaths and passes modified colLabProject files to
 * MeditProjectFileHandler.addTask. The other drains casePaths by registering each queued
 * directory. The startWatch flag gates both loops, and stopWatching clears it and closes the
 * service.
 */
package com.fennenia.meditlistener.listener;

import com.fennenia.meditlistener.handler.MeditProjectFileHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * medit中工程文件监听器 medit中工程分为case和group
 */
@Service
@Data
public class MeditProjectListener {

	private static final Logger log = LoggerFactory.getLogger(MeditProjectListener.class);

	private static volatile MeditProjectListener instance;

	public static volatile Boolean startWatch = false;

	private static WatchService watchService;

	/**
	 * 所有群组的数据路径
	 */
	private static Set<String> groupPaths = new CopyOnWriteArraySet<>(); // 线程安全集合

	/**
	 * 所有病例的数据路径
	 */
	private static Set<String> casePaths = new CopyOnWriteArraySet<>(); // 线程安全集合

	private MeditProjectListener() {

	}

	/**
	 * 创建medit项目监听器实例 单例创建
	 * @return medit项目实例
	 */
	public static MeditProjectListener getProjectListener() {
		if (instance == null) {
			synchronized (MeditProjectListener.class) {
				if (instance == null) {
					instance = new MeditProjectListener();
				}
			}
		}
		return instance;
	}

	/**
	 * 开启工程文件和病例的监听线程
	 */
	public Boolean startWatching() {
		// A second call while watching is on returns without starting duplicate threads.
		if (startWatch) {
			return true;
		}
		// A service created here is replaced at once by startHistoryOrdersListening; the threads
		// read the static field afterwards and so use the replacement.
		if (watchService == null) {
			try {
				watchService = FileSystems.getDefault().newWatchService();
			} catch (IOException e) {
				log.info("获取watchService失败");
				return false;
			}
		}
		// The flag is set before the threads start, because their loops exit immediately while it
		// is false.
		startWatch = true;
		startHistoryOrdersListening();
		// 开启监听新的工程文件线程
		Thread watchProjectThread = new Thread(this::watchProjectCreate);
		watchProjectThread.start();
		log.info("工程文件监听线程开启");

		// 开启解析病例线程
		Thread caseWatchThread = new Thread(this::startCaseWatch);
		caseWatchThread.start();
		log.info("case监听线程开启");
		return true;

	}

	public Boolean stopWatching() {
		startWatch = false;
		try {
			// Closing the service makes a blocked take in watchProjectCreate throw
			// ClosedWatchServiceException, which ends that thread.
			watchService.close();
		}
		catch (IOException e) {
			log.info("关闭watchService失败");
		}
		return true;

	}

	/**
	 * 监听创建工程文件，创建了工程文件后解析
	 */
	private void watchProjectCreate() {
		while (startWatch) {
			WatchKey key;
			try {
				// take blocks until a registered directory reports events, or until the service is
				// closed.
				key = watchService.take();
			}
			catch (InterruptedException | ClosedWatchServiceException e) {
				return;
			}
			for (WatchEvent<?> event : key.pollEvents()) {
				WatchEvent.Kind<?> kind = event.kind();
				Path currentWatchPath = (Path) event.context();
				// The key's watchable is the directory that was registered, so resolving the
				// event's relative name gives the entry's full path inside it.
				Path path = ((Path) key.watchable()).resolve(currentWatchPath);
				if (StandardWatchEventKinds.ENTRY_CREATE == kind) {
					// Only new entries whose names start with CaseID_ are queued; startCaseWatch
					// then registers them so that files inside them are watched too.
					if (currentWatchPath.toString().startsWith("CaseID_")) {
						log.info("创建了病例{}", currentWatchPath);
						casePaths.add(path.toAbsolutePath().toString());
					}
					else {
						log.info("创建了其他任务,不需要处理");
					}
				}
				else if (StandardWatchEventKinds.ENTRY_MODIFY == kind) {
					if (currentWatchPath.toString().startsWith("CaseID_")) {
						log.info("修改了病例");
					}
					else {
						log.info("修改了工程文件,可以解析工程文件了");
						if (path.getFileName().toString().endsWith("colLabProject")) {
							MeditProjectFileHandler.addTask(path.toAbsolutePath().toString());
						}
						else {
							log.info("无用文件,不处理{}", path.getFileName());
						}
					}

				}
			}
			// Without reset the key delivers no further events; it returns false once the
			// directory is no longer watchable, and the loop then stops.
			boolean valid = key.reset();
			if (!valid) {
				break;
			}
		}
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 开启解析病例的监听
	 */
	private void startCaseWatch() {
		while (startWatch) {
			// CopyOnWriteArraySet iterates over a snapshot, so removing entries inside the loop is
			// allowed. Each path is removed whether or not registration succeeds, so failed paths
			// are not retried.
			for (String casePath : casePaths) {
				File watchCasePath = new File(casePath);
				try {
					watchCasePath.toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_MODIFY);
					log.info("{}路径已被监听,删除任务", watchCasePath);
					casePaths.remove(casePath);
				}
				catch (IOException e) {
					log.info("{}路径监听失败,删除任务", watchCasePath);
					casePaths.remove(casePath);
				}
			}
		}

		// This sleep runs only once, after startWatch turns false; the loop above polls without
		// pausing.
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 开启当前已存在的历史工程监听
	 */
	private void startHistoryOrdersListening() {
		// 1.获取当前所有工程
		try {
			// Closing the old service cancels every key registered with it, so all directories are
			// registered again below.
			watchService.close();
			watchService = FileSystems.getDefault().newWatchService();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}

		// The base path is joined by plain concatenation, so it has to end with a separator for
		// this to point inside it.
		String meditCasesPath = MeditProcessListener.meditBaseDirectoryPath + "Operation/";
		File file = new File(meditCasesPath);

		File[] files = file.listFiles();
		// A missing or unreadable Operation folder yields null here, which is treated as having no
		// groups.
		for (File orderFolders : files == null ? new File[0] : files) {
			if (orderFolders.getName().startsWith("GroupID_")) { // 是工程
				// Only folder names are stored and the set is never cleared, so groups found in
				// earlier starts are registered again each time.
				groupPaths.add(orderFolders.getName());
			}
		}

		// 2.开启历史工程监听
		for (String folderName : groupPaths) {
			String watchPath = file.getAbsolutePath() + File.separator + folderName + File.separator + "Case";
			Path folder = Paths.get(watchPath);
			try {
				// 监听工程文件夹。监听事件只要是新增加文件
				folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);

				// 监听工程下所有病例。新增文件，文件修改
				File[] cases = folder.toFile().listFiles();
				for (File aCase : cases) {
					aCase.toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_MODIFY);
				}
			}
			catch (IOException e) {
				// A group whose Case directory cannot be registered is only logged, and the
				// remaining groups are still processed.
				log.info("{}路径监听失败", watchPath);
			}
		}
	}

}
