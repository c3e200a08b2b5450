package kd.fi.pa.export.excel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * @Description: one column of an exported sheet. The number is the entry property's name, or
 * "property.field" when the cell shows a field (e.g. the number) of the referenced base data.
 */
public class ExcelColumn {

    private final String number;
    private final String name;
    private final IDataEntityProperty property;

    public ExcelColumn(String number, String name, IDataEntityProperty property) {
        this.number = number;
        this.name = name;
        this.property = property;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
