package com.melbevio.xpressentry.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The outcome of importing one table: whether it worked, a message, and the ids of the rows
 * that were updated, inserted and deleted. A list of them travels in the TABLES_UPDATED broadcast.
 */
public class UpdateDBResult implements Serializable {

    public boolean Success;
    public String Message;
    public String TableName;
    public ArrayList<Integer> UpdatedList = new ArrayList<>();
    public ArrayList<Integer> InsertedList = new ArrayList<>();
    public ArrayList<Integer> DeletedList = new ArrayList<>();

    public UpdateDBResult(boolean success, String message, String tableName) {
        Success = success;
        Message = message;
        TableName = tableName;
    }

    public UpdateDBResult(boolean success, String message, String tableName, ArrayList<Integer> updatedList,
                          ArrayList<Integer> insertedList, ArrayList<Integer> deletedList) {
        this(success, message, tableName);
        UpdatedList = updatedList;
        InsertedList = insertedList;
        DeletedList = deletedList;
    }
}
