/*
 * Stand-in for Google Places' Place (not served here): a place as fetched, holding only the
 * fields that the request asked for (the others are null).
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    /** The fields a fetch may ask for. */
    public enum Field {
        ID,
        ADDRESS,
        ADDRESS_COMPONENTS,
        LAT_LNG,
        PLUS_CODE,
        VIEWPORT
    }

    private final String id;
    private final String address;
    private final LatLng latLng;
    private final AddressComponents addressComponents;

    /** Made by the stand-in PlacesClient; pass null for a field not asked for. */
    public Place(String id, String address, LatLng latLng, AddressComponents addressComponents) {
        this.id = id;
        this.address = address;
        this.latLng = latLng;
        this.addressComponents = addressComponents;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", address=" + address + ", latLng=" + latLng + "}";
    }
}
