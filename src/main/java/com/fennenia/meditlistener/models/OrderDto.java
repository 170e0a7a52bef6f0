/*
 * Carries one order read from a project file: the patient name, the date as text and as epoch
 * seconds, a note, and the list of teeth.
 */
package com.fennenia.meditlistener.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * medit工程文件中的订单
 */
@Data
public class OrderDto {
    /**
     * 患者姓名
     */
    private String patientName;
    /**
     * 工程文件中的日期
     */
    private String createTimeStr;
    /**
     * 创建时间，时间戳(秒)
     */
    private Long createTime;
    private String note;
    /**
     * Starts as an empty list, so teeth can be added without a null check.
     */
    private List<ToothDto> teeth = new ArrayList<>();

    @Data
    public static class ToothDto {
        private String toothNumber;
        private String repairType;
        private String material;
        private String color;
        private Boolean isConnect;
    }
}
