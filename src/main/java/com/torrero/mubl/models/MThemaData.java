/*
 * Five string-keyed maps of arbitrary values, each created empty so callers can add entries
 * without a null check.
 */
package com.torrero.mubl.models;

import java.util.HashMap;

public class MThemaData {
    public HashMap<String, Object> TimeInfo = new HashMap<>();
    public HashMap<String, Object> Counts = new HashMap<>();
    public HashMap<String, Object> Rules = new HashMap<>();
    public HashMap<String, Object> CalculatedPort = new HashMap<>();
    public HashMap<String, Object> CalculatedLand = new HashMap<>();
}
