/*
 * Writes an object to a file as Gson JSON and reads it back. I/O problems are logged rather than
 * thrown, so callers must handle a null result.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectionSerializer <T>{
        
    void serialize(String path, T obj)
    {      
        Gson gson = new Gson();
        // Gson writes compact JSON on one line, which deserialize relies on because it reads only
        // the first line.
        String json = gson.toJson(obj);
        
        FileWriter writer;
        
        try {
            writer = new FileWriter(path);
            writer.write(json);
            writer.close();
        } catch(java.io.IOException e){
            Logger.getLogger(FileWriter.class.getName()).log(Level.WARNING, null, e);
        }
    }
    
    T deserialize(String path, Type type) 
    {            
        T obj = null;
        
        Gson gson = new Gson();
        BufferedReader reader;
        
        try {
            reader = new BufferedReader(new FileReader(path));
            // An empty file makes readLine return null, and Gson returns null for null input, so
            // the result stays null.
            String line = reader.readLine();            
                        
            try {
                obj = gson.fromJson(line, type);
            }
            catch (IllegalStateException e)
            {
                Logger.getLogger(String.valueOf(type)).log(Level.WARNING, null, e);
            }
            
        } catch (java.io.IOException e){
            Logger.getLogger(BufferedReader.class.getName()).log(Level.WARNING, null, e);
        }
        
        // Null when the file could not be opened or read, as well as for an empty file.
        return obj;        
    }
}
