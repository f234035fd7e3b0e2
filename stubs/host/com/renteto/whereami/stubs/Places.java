package com.renteto.whereami.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The data file that both stand-ins answer from, stubs/host/places.csv, one place a row with the
 * columns that its first line names.
 */
final class Places {
    static final int LAT = 0, LNG = 1, HOUSE = 2, STREET = 3, CITY = 4, SUB_ADMIN = 5, ADMIN = 6,
            POSTAL = 7, COUNTRY_CODE = 8, COUNTRY = 9, CITY_FLAG = 10, PHONE_COUNTRY = 11,
            PHONE_CITY = 12, REGION_CODE_1 = 13, REGION_CODE_2 = 14;

    static List<String[]> all() {
        try {
            List<String[]> places = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("stubs/host/places.csv"), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#"))
                    places.add(line.split(",", -1));
            }
            return places;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
