package it.medieval.castle;

public final class R {

	public static final class raw {
		
		public static final int batch_rename = 0x7f060000;
		
		public static final int mimetypes = 0x7f060001;
		
	}
	
}
