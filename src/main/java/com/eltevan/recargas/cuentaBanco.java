/*
 * Holds a bank account's numeric id and description; toString returns the description, so an
 * ArrayAdapter shows it as the item's text.
 */
package com.eltevan.recargas;

public class cuentaBanco {

	int _id = 0;
	String _desc = null;
	
	public cuentaBanco(){}
	
	public cuentaBanco(int Id, String Descripcion){
		_id = Id;
		_desc = Descripcion;
	}
	
	public int getId(){
		return _id;
	}
	public void setId(int value){
		_id = value;
	}
	
	public String getDescripcion(){
		return _desc;
	}
	public void setDescripcion(String value){
		_desc=value;
	}
	
	public String toString() {
		
		return _desc;
	}
	
}
