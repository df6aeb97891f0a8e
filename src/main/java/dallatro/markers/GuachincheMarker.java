/*
 * Holds the text details of one guachinche for a map marker, plus a list of them that can travel
 * through an Android Parcel. Each marker is a plain holder of eight strings with setters and
 * getters. The list writes its size and then each marker's fields to a Parcel, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order to rebuild an equal
 * list.
 */
package dallatro.markers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class of the information for the markers of the guachinches
 *
 */
public class GuachincheMarker{
	/**
	 * Coordinates are kept as text like the other fields, so any numeric parsing is left to
	 * whoever reads them.
	 */
	private String id_guachinche, latitude, longitude, name, address, phones, specialty, web_page;
	
	public void setIdGuachinche(String id_guachinche) {
		this.id_guachinche = id_guachinche;
	}

    public String getIdGuachinche() {
        return id_guachinche;
    }
	
    public void setName(String name) {
		this.name = name;
	}

    public String getName() {
        return name;
    }
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

    public String getLongitude() {
        return longitude;
    }
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

    public String getLatitude() {
        return latitude;
    }
    
    public void setAddress(String address) {
		this.address = address;
	}

    public String getAddress() {
        return address;
    }
    
    public void setPhones(String phones) {
		this.phones = phones;
	}

    public String getPhones() {
        return phones;
    }
    
    public void setSpecialty(String specialty) {
		this.specialty = specialty;
	}

    public String getSpecialty() {
        return specialty;
    }
    
    public void setWebPage(String web_page) {
		this.web_page = web_page;
	}

    public String getWebPage() {
        return web_page;
    }
    
    
    /**
     * Being an ArrayList, it is filled and read with the usual list calls, and the Parcel code
     * below only adds transport.
     */
    public static class GuachincheMarkerList extends ArrayList<GuachincheMarker> implements Parcelable{ 
  //for serialization
		private static final long serialVersionUID = 1L;

		public GuachincheMarkerList(){
        }

        public GuachincheMarkerList(Parcel in){
            readfromParcel(in);
        }
        
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			
			public Object[] newArray(int size) {
				return null;
			}
			
			public GuachincheMarkerList createFromParcel(Parcel in) {
				return new GuachincheMarkerList(in);
			}
		};
		
			@Override
		    public int describeContents() {
		        return 0;
		    }
		    @Override
		    public void writeToParcel(Parcel dest, int flags) {
		        // The count goes first so the reader knows how many groups of eight strings
		        // follow; two markers give one int then sixteen strings.
		        int len = this.size();
		        dest.writeInt(len);
		        for (int i = 0; i < len; i++) {
		            GuachincheMarker guachincheMarker = this.get(i);
		            dest.writeString(guachincheMarker.getIdGuachinche());
		            dest.writeString(guachincheMarker.getName());
		            // Longitude is written before latitude, and the reader keeps the same swap, so
		            // both sides must change together.
		            dest.writeString(guachincheMarker.getLongitude());
		            dest.writeString(guachincheMarker.getLatitude());
		            dest.writeString(guachincheMarker.getAddress());
		            dest.writeString(guachincheMarker.getPhones());
		            dest.writeString(guachincheMarker.getSpecialty());
		            dest.writeString(guachincheMarker.getWebPage());
		        }
		    }

		    private void readfromParcel(Parcel in) {
		        // Empties the list first, so it holds only what the Parcel carries.
		        this.clear();
		        int len = in.readInt();
		        for (int i = 0; i < len; i++) {
		        	GuachincheMarker guachincheMarker = new GuachincheMarker();
		        	guachincheMarker.setIdGuachinche(in.readString());
		        	guachincheMarker.setName(in.readString());
		        	guachincheMarker.setLongitude(in.readString());
		        	guachincheMarker.setLatitude(in.readString());
		        	guachincheMarker.setAddress(in.readString());
		        	guachincheMarker.setPhones(in.readString());
		        	guachincheMarker.setSpecialty(in.readString());
		        	guachincheMarker.setWebPage(in.readString());
		            this.add(guachincheMarker);
		        }
		    }
    }
}
