/*
 * Holds only an automatically assigned id, with Lombok generating its accessors.
 */
package com.fennenia.meditlistener.entity;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class TestEntity {

    @ID(type = IdTypeEnum.AUTO)
    private Integer id;
}
