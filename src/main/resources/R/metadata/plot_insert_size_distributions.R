# Plots insert size distributions to a PDF file, one page per read group path.
# Usage: Rscript plot_insert_size_distributions.R DATAFILE OUTPUTFILE
# DATAFILE is tab-delimited with columns SAMPLE LIBRARY READGROUP ISIZE VALUE.
args <- commandArgs(trailingOnly = TRUE)
data <- read.delim(args[1], na.strings = character(0),
                   colClasses = c("character", "character", "character", "numeric", "numeric"))
pdf(args[2])
path <- paste(data$SAMPLE, data$LIBRARY, data$READGROUP)
for (p in unique(path)) {
    d <- data[path == p, ]
    plot(d$ISIZE, d$VALUE, type = "h", ylim = c(0, max(d$VALUE)), xlab = "Insert size", ylab = "Fraction of pairs", main = p)
}
invisible(dev.off())
