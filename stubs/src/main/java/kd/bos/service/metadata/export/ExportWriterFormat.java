// Stand-in for the host platform's ExportWriterFormat: the layout of a file to export.
package kd.bos.service.metadata.export;

public class ExportWriterFormat {
}
