/*
 * Builds the text of an SQL UPDATE with named parameters. create fixes the table, set and where
 * record column-to-parameter pairs in insertion order, and generate renders them. For example
 * create("t").set("a").set("b","x").where("id").generate() gives "UPDATE t \n   SET a=:a,b=:x \n
 * WHERE id=:id".
 */
package com.dorritor.infrastructure.utils.statement.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Update {
	private String tableName;
	/**
	 * The LinkedHashMap keeps each column at its first insertion position. Setting the same column
	 * again replaces its parameter name but does not move it.
	 */
	private Map<String,String> setMap;
	private Map<String,String> whereMap;
	
	public static Update create(String tableName){
		Update instance = new Update();
		instance.tableName = tableName;
		instance.setMap = new LinkedHashMap<>();
		instance.whereMap = new LinkedHashMap<>();
		return instance;
	}
	
	public Update set(String columnName){
		this.set(columnName, columnName);
		return this;
	}
	
	public Update set(String columnName,String value){
		setMap.put(columnName,value);
		return this;
	}
	
	public Update where(String columnName){
		this.where(columnName, columnName);
		return this;
	}
	
	public Update where(String columnName,String value){
		this.whereMap.put(columnName, value);
		return this;
	}
	
	public String generate(){
		List<String> list = new ArrayList<>();
		list.add(String.format("UPDATE %1$s", this.tableName));
		String setValue = this.setMap.entrySet()
									 .stream()
									 .map(p->String.format("%1$s=:%2$s", p.getKey(),p.getValue()))
									 .collect(Collectors.joining(","));
		list.add(String.format("   SET %1$s", setValue));
		String whereValue = this.whereMap.entrySet()
									 .stream()
									 .map(p->String.format("%1$s=:%2$s", p.getKey(),p.getValue()))
									 .collect(Collectors.joining(" AND "));
		list.add(String.format(" WHERE %1$s", whereValue));
		// Clauses are joined by a space and a newline, so SET and WHERE each start on their own
		// line.
		return list.stream().collect(Collectors.joining(" \n"));
	}
}
