/*
 * Exposes the library's generic CRUD operations for TestEntity documents, with no extra queries.
 */
package com.fennenia.meditlistener.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.fennenia.meditlistener.entity.TestEntity;

import org.springframework.stereotype.Repository;

@Repository
public class TestEntityRepository extends ServiceImpl<TestEntity> {
}
