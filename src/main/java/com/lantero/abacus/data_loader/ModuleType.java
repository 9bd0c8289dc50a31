/*
 * Maps the service's numeric module codes to types. Each type has a display label, which also
 * serves as a preferences key, and an image file name derived from the constant's name.
 */
package com.lantero.abacus.data_loader;

public enum ModuleType {
	
	ACCUEIL(0, "Accueil"), 
	FLYER(1, "Flyer"),
	PRODUITS(2, "Produits"),    
	PANIER(3, "Panier"),                   
	PHOTOS(4, "Photos"), 
	VIDEOS(5, "Videos"), 
	ENSEIGNES(6, "Enseignes"), 
	ACTUALITES(7, "Actualites"),                 
	LIVRE_DE_OR(8, "Livre d'or"),     
	RESERVATION(9, "Reservation"),            
	INFORMATIONS(10, "Informations"),   
	TEXTE(11, "Texte"), 
	QUIZZ(12, "Quizz"),                         
	ACTIVER_CALCUL_POIDS(13, "Activer le calcul du poids id\ufffdal"),           
	ACTIVER_CALCUL_TAILLE(14, "Activer le calcul du m2"),            
	ACTIVER_CALCUL_POURBOIRE(15, "Activer le calcul de pourboire"),       
	TEXTES_FORMATE(16, "Textes Formate"),
	COMPTE_CLIENT(17, "Compte Client");
	
	int code;
	String label;	
	
	ModuleType(int code, String label){
		this.code = code;
		this.label = label;
	}
	
	public int getCode(){
		return code;
	}
	
	public String getLabel(){
		return label;
	}
	
	/**
	 * Returns the label, not the constant name.
	 */
	@Override
	public String toString() {
		return label;
	}
	
	/**
	 * Linear search over all constants. A code outside 0 to 17 returns null.
	 */
	public static ModuleType getByCode(int code){
		ModuleType[] values = ModuleType.values();		
		for (ModuleType type : values) {			
			if(type.getCode() == code){
				return type;
			}			
		}		
		return null;
	}
	
	/**
	 * Built from the constant name, not the label, so LIVRE_DE_OR gives livre_de_or.png.
	 */
	public String getFileName(){
		return this.name().toLowerCase() + ".png";
	}
}
