/*
 * REST endpoints under /medit that expose registry lookups, set the SoReal-open flag through
 * SorealService, report the static flags kept by MeditProcessListener, and render a snapshot
 * through the native LinkPicTools library.
 */
package com.fennenia.meditlistener.controller;

import com.alibaba.fastjson.JSONObject;
import com.fennenia.meditlistener.frame.R;
import com.fennenia.meditlistener.listener.MeditProcessListener;
import com.fennenia.meditlistener.models.MeditRegistryDto;
import com.fennenia.meditlistener.service.LinkPicTools;
import com.fennenia.meditlistener.service.SorealService;
import com.fennenia.meditlistener.utils.RegistryPath;
import com.fennenia.meditlistener.utils.RegistryUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("medit")
public class MeditController {

    /**
     * Optional because the bean exists only when the SoReal install location was found; otherwise
     * this field stays null.
     */
    @Autowired(required = false)
    private LinkPicTools linkPicTools;

    @Autowired
    private SorealService sorealService;

    @GetMapping("/testSaveSnapshotEx")
    public Integer testSaveSnapshotEx(){
        String[] paths = new String[]{"C:\\Users\\admin\\Desktop\\2023831-0831all-upperjaw.ply",
                "C:\\Users\\admin\\Desktop\\2023831-0831all-lowerjaw.ply"};
        // The two model paths go to the DLL as one JSON array string, followed by the numeric
        // arguments and the output image path; the DLL's integer result is returned unchanged.
        return linkPicTools.saveSnapshotEx(JSONObject.toJSONString(paths),895,557,"C:\\Users\\admin\\Desktop\\preview.png");
    }

    @GetMapping("/getDirectoryPath")
    public MeditRegistryDto getDirectoryPath(){
        return RegistryUtil.getDirectoryPath();
    }

    @GetMapping("/getDirectoryPath2")
    public MeditRegistryDto getDirectoryPath2(){
        return RegistryUtil.getDirectoryPath2();
    }

    @GetMapping("/getDirectoryPath3")
    public String getDirectoryPath3(){
        return RegistryUtil.readKey(RegistryPath.SOREAL.getName(),"InstallLocation");
    }

    @GetMapping("/sorealOpensMedit")
    public R<Boolean> sorealOpensMedit(){
        // Both toggles wrap whatever boolean the service returns in R.success, whatever that value
        // is.
        return R.success(sorealService.updateIsSoRealOpen(true));
    }

    @GetMapping("/sorealClosesMedit")
    public R<Boolean> sorealClosesMedit(){
        return R.success(sorealService.updateIsSoRealOpen(false));
    }

    @GetMapping("/isMeditInstalled")
    public R<Boolean> isMeditInstalled(){
        // Reads the static field directly, so the answer reflects the listener's last update
        // rather than a fresh check.
        return R.success(MeditProcessListener.isMeditInstalled);
    }

    @GetMapping("/isSoRealOpen")
    public R<Boolean> isSoRealOpen(){
        return R.success(MeditProcessListener.isSoRealOpen);
    }
}
