/*
 * Holds one patient's details for passing around the app. Every field except age is fixed at
 * construction and only read back through getters. Age starts at 0 and is changed only through
 * setAge.
 */
package project.gynoculart2d.com.others;

public class PatientDataModel {
	/**
	 * _Age is not a constructor parameter, so it reads 0 until setAge is called.
	 */
	private int _id, _Age = 0;
	private String _firstName, _lastName, _dob, _gender,_address,_phoneNo,_patientId,_emailId;
	private String _UniqueEmailId,_UniqueEmailPwd, _city, _state, _zip, _country, _ExportStatus;
	private byte[] _imageUrl;
	
	
	/**
	 * Arguments are positional, and their order differs from the field order: mail comes before
	 * phone, and the unique email password comes after country. Callers must follow this signature
	 * exactly, or values land in the wrong fields.
	 */
	public PatientDataModel(int id, String fname, String lname, String dob, String address, String mail, String phone, byte[] img, String patientId, String uniqueEmailId,String city,String state,String zip, String country,String uniqueEmailPwd,String exportStatus) {
		_firstName = fname;
		_lastName = lname;
		_dob = dob;
		// The array reference is stored as given, and getImageUrl returns that same array, so
		// changes made through either the caller's or the getter's reference show up in this
		// object.
		_imageUrl = img;
		_id = id;
		_address = address;
		_phoneNo = phone;
		_emailId = mail;
		_patientId = patientId;
		_UniqueEmailId = uniqueEmailId;
		_UniqueEmailPwd = uniqueEmailPwd;
		_city = city;
		_state = state;
		_zip = zip;
		_country = country;
		_ExportStatus = exportStatus;
		
	}
	
	public int getId() { 
		return _id; 
		}
	public String getFirstName() {
		 return _firstName; 
		}
	public String getLastName() { 
		return _lastName; 
		}
	
	public String getDob() { 
		return _dob; 
		}
	
	public String getPhoneNo() { 
		return _phoneNo; 
		}
	
	public String getEmail() { 
		return _emailId; 
		}
		
	public byte[] getImageUrl() { 
		return _imageUrl; 
		}
	

	public String getAddress() {
		return _address;
	}
	
	public String getPatientId() {
		return _patientId;
	}
	
	public String getUniqueEmailId() {
		return _UniqueEmailId;
	}
	
	public String getUniqueEmailPwd() {
		return _UniqueEmailPwd;
	}
	public int getAge() {
		return _Age;
	}
	/**
	 * Stores any int as given, with no range check, so zero or negative ages are kept as they are.
	 */
	public void setAge(int ageInt){
		
		_Age = ageInt;
	}
	
	public String getCity() {
		return _city;
	}
	
	public String getState() {
		return _state;
		
	}
	
	public String getZipCode() {
		return _zip;
		
	}
	
	public String getCountry() {
		return _country;
	}
	
	public String getExportStatus() {
		return _ExportStatus;
	}
	
	
	
	
	

}
