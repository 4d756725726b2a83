/*
 * Declares four operations on tb_track_history: list all rows, insert or replace one row, find
 * rows by exact contact number, and delete one row by id.
 */
package com.ralrovo.acr.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TrackDao {
    @Query("Select * from tb_track_history")
    List<TrackHistoryFilter> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TrackHistoryFilter trackFilter);

    @Query("select * from tb_track_history where contactNumber = :contact")
    List<TrackHistoryFilter> findByContactNumber(String contact);

    @Query("delete from tb_track_history where id = :id")
    void deleteById(long id);

}
