/*
 * Pairs a display description with a string value; toString returns the description, so an
 * ArrayAdapter displays the description while the value stays with the item.
 */
package com.eltevan.recargas;

public class montoRecarga {

	private String _desc;
	private String _val;
	
	public montoRecarga(String Descripcion, String Value){
		_desc = Descripcion;
		_val = Value;
		
	}
	
	public String getDescripcion(){
		return _desc;
	}
	
	public void setDescripcion(String value){
		_desc = value;
	}
	
	public String getValue(){
		return _val;
	}
	
	public void setValue(String value){
		_val = value;
	}
	
	public String toString() {
        return _desc;
    }
}
