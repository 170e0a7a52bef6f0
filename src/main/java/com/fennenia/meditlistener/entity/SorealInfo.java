/*
 * Lombok entity with an auto-assigned id that records whether SoReal is open, keyed through the
 * com.anwen.mongo ID annotation.
 */
package com.fennenia.meditlistener.entity;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * SoReal 是否打开软件
 */
@Data
public class SorealInfo {

    @ID(type = IdTypeEnum.AUTO)
    private Integer id;

    /**
     * 是否打开SoReal
     */
    private Boolean isSoRealOpen;
}
