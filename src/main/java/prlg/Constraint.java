/*
 * Holds one list-ordering constraint: a Type plus nBack, column and nSame values, with value-based
 * equals and hashCode so identical constraints match in collections.
 */
package prlg;

public class Constraint {

	int nBack   =  1;
	int column  = -1;
	int nSame   = -1;
        
	public enum Type {MAX_SAME, EQUAL_LEVELS};
	public final void setFunction(Type f) { theType = f; }
	
	Type theType;

	public Constraint(int nBack, int column, int nSame, Type theType) {
		 this.nBack = nBack;
		 this.column = column;
		 this.nSame = nSame;
		 this.theType = theType;
	}	
        
        @Override
        public boolean equals(Object obj) {
	   return (obj instanceof Constraint other && theType == other.theType &&
                   nBack == other.nBack && column == other.column && 
                   nSame == other.nSame);
        }
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 53 * hash + this.theType.hashCode();
            hash = 53 * hash + this.nBack;
            hash = 53 * hash + this.column;
            hash = 53 * hash + this.nSame;
            return hash;
        }
	
	/**
	 * Only EQUAL_LEVELS constraints get a label, and it shows the zero-based column one-based:
	 * nBack 2 with column 0 gives SameDifferent_2_column1. Other types return an empty string.
	 */
	public final String getLabelSameDifferent() {
		if (theType==Type.EQUAL_LEVELS) {
	          return "SameDifferent_"+nBack+"_column"+(column+1);
		}
		else {
		  return "";	
	    }
	}
}
