/*
 * Keeps one settings record holding the isSoRealOpen flag, and creates it on first access when
 * none is stored.
 */
package com.fennenia.meditlistener.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.fennenia.meditlistener.entity.SorealInfo;

import org.springframework.stereotype.Repository;
import org.springframework.util.ObjectUtils;

@Repository
public class SorealInfoRepository extends ServiceImpl<SorealInfo> {
    /**
     * When nothing is stored, it saves a record with the flag false and re-reads it, so the
     * returned object carries the stored id.
     */
    public SorealInfo getOne(){
        SorealInfo sorealInfo = this.lambdaQuery().one();
        if(ObjectUtils.isEmpty(sorealInfo)){
            sorealInfo = new SorealInfo();
            sorealInfo.setIsSoRealOpen(Boolean.FALSE);
            save(sorealInfo);
            return this.lambdaQuery().one();
        }
        return sorealInfo;
    }

    /**
     * Inserts a record with the given flag if none exists; otherwise it updates the existing
     * record by its id.
     */
    public void updateIsSoRealOpen(Boolean isSoRealOpen){
        SorealInfo sorealInfo = this.lambdaQuery().one();
        if(ObjectUtils.isEmpty(sorealInfo)){
            sorealInfo = new SorealInfo();
            sorealInfo.setIsSoRealOpen(isSoRealOpen);
            save(sorealInfo);
            return;
        }
        sorealInfo.setIsSoRealOpen(isSoRealOpen);
        updateById(sorealInfo);
    }
}
