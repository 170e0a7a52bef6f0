/*
 * Records whether Soreal is open in the repository and in the static flag on MeditProcessListener,
 * so code reading that flag sees the stored state.
 */
package com.fennenia.meditlistener.service.impl;

import com.fennenia.meditlistener.listener.MeditProcessListener;
import com.fennenia.meditlistener.repository.SorealInfoRepository;
import com.fennenia.meditlistener.service.SorealService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SorealServiceImpl implements SorealService {
    @Autowired
    private SorealInfoRepository sorealInfoRepository;
    /*更新Soreal是否打开的状态*/
    @Override
    public synchronized Boolean updateIsSoRealOpen(Boolean isSorealOpen) {
        // Synchronized, so calls through this bean cannot interleave the stored write with the
        // flag write.
        sorealInfoRepository.updateIsSoRealOpen(isSorealOpen);//更新Soreal运行状态
        MeditProcessListener.isSoRealOpen = isSorealOpen;
        return true;
    }
}
