/*
 * Writes results as a semicolon-separated file, one row at a time, only in learning mode
 * (aprendizaje); otherwise nothing is written. The constructor deletes any old file and writes a
 * header, then escribeResultados places each value under its named column by padding with
 * separators and ends the row after the last column. Within a row, columns must be written left to
 * right.
 */
package garnovio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class ResultadosFile {
	
	private boolean aprendizaje = false; 
	
	private Path p = Paths.get("./resultados.csv");
	
	private int columna = 0; 	// Columna actual a escribir

	// Nombre de los parametros que se escribirán en el archivo csv (cabecera)
	private List<String> cabeceras = new ArrayList<String>();

	public ResultadosFile(boolean _aprendizaje, String res_path, List<String> _cabeceras) {
		aprendizaje = _aprendizaje;
		
		// Si existe fichero, borrarlo
		File archivo = new File(res_path);
		if (archivo.exists()) {
			archivo.delete();			  
		}
		
		p = Paths.get(res_path);
		cabeceras = _cabeceras;
		// The header's first line is the path itself, then each column name followed by ';'.
		escribeResultadosCabecera(res_path);
	}
	
	private void escribeResultadosCabecera(String res_path) {
		if (aprendizaje) {
		    String s = res_path + "\n";

		    for (int i=0; i<cabeceras.size(); i++) {
		    	s += cabeceras.get(i) + ";";
		    }
		    s += "\n";
			byte data[] = s.getBytes();
	
			try(OutputStream out =new BufferedOutputStream(Files.newOutputStream(p, StandardOpenOption.CREATE, StandardOpenOption.WRITE))){
				out.write(data,0,data.length);
			}
			catch(IOException e){
				System.err.println(e);
			}
		}
	}
	
	/**
	 * Case-insensitive; with duplicate names the last match wins, and an unknown name gives −1.
	 */
	private int getIndex(String nombreColumna) {
		// Devuelve el índice de la columna
		int columna_dest = -1;

		for (int i=0; i<cabeceras.size(); i++) {
			String nombre = cabeceras.get(i);
			if (nombreColumna.equalsIgnoreCase(nombre)) {
				columna_dest = i;
			}
		}		
		return columna_dest;
	}
	
	public void escribeResultados(String nombreColumna, String s) {
		int nSeparadores;
		
		if (aprendizaje) {
			// Devuelve el índice de la columna
			int columna_dest = getIndex(nombreColumna);
			
			// With headers A, B, C, writing "x" to A then "7" to C gives "x" then ";;7;\n". A
			// column left of the current one, or an unknown name, gives a negative count and the
			// value is dropped.
			nSeparadores = columna_dest - columna;
			if (nSeparadores>=0){
				columna = columna_dest;
				
				String s_ant = "";
				for (int i=0; i<nSeparadores; i++) {
					s_ant = ";" + s_ant;
				}
				
				s = s_ant + s;
			
				if (columna_dest == (cabeceras.size() -1)) {
					s += ";\n";
					columna = 0;
				}
		
				byte data[] = s.getBytes();
				
				// The file is opened in append mode and closed for each value; write errors are
				// only printed to stderr.
				try(OutputStream out =new BufferedOutputStream(Files.newOutputStream(p, StandardOpenOption.CREATE, StandardOpenOption.APPEND))){
					out.write(data,0,data.length);
				}
				catch(IOException e){
					System.err.println(e);
				}
			}
		}
	}

}
