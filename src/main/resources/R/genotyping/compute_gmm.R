# Fits the Gaussian mixture model of the read depth of a site (the external EM of GenotypingDepthModule,
# the same algorithm as GenotypingEMAlgorithm): cluster j has mean expected * j * M1 and variance
# expected * VC[j] * M2 (VC = 0.2, 1, 2, ...); the best of three runs started at M scales 0.9, 1.0, 1.1.
# Usage: Rscript compute_gmm.R [-debug] [-parityThreshold T] SITE DATAFILE NCLUSTERS
# DATAFILE: tab-delimited SAMPLE COUNT EXPECTED (NA when missing), no header.
# Output: "NCLUSTERS LOGLIKELIHOOD", then the weights, means and variances lines; NULL if no data.

args <- commandArgs(trailingOnly = TRUE)
debug <- "-debug" %in% args
args <- args[args != "-debug"]
parityThreshold <- 0
if (args[1] == "-parityThreshold") {
    parityThreshold <- as.numeric(args[2])
    args <- args[-(1:2)]
}
data <- read.table(args[2], sep = "\t", colClasses = c("character", "numeric", "numeric"))
k <- as.integer(args[3])
ok <- is.finite(data[[2]]) & is.finite(data[[3]]) & data[[3]] > 0
obs <- data[[2]][ok]
exp <- data[[3]][ok]
n <- length(obs)
if (n == 0) {
    cat("NULL\n")
    quit(save = "no")
}
MC <- 0:(k - 1)
VC <- ifelse(MC == 0, 0.2, MC)

shiftZ <- function(Z, up) {
    Z <- if (up) cbind(0, Z[, -k, drop = FALSE]) else cbind(Z[, -1, drop = FALSE], 0)
    sums <- rowSums(Z)
    Z[sums == 0, if (up) k else 1] <- 1
    sums[sums == 0] <- 1
    Z / sums
}

# Shifts the assignments one cluster up or down when the even clusters hold too little of the Z mass
correctParity <- function(Z, means) {
    if (sum(Z) == 0 || sum(Z[, MC %% 2 == 0]) / sum(Z) >= parityThreshold) return(NULL)
    assigned <- apply(Z, 1, which.max)
    cm <- mean(MC[assigned])
    m1 <- means[2]
    adj <- cm / 2 - floor(cm / 2 + 0.5)
    if (m1 < 0.75 || (adj >= 0 && m1 <= 1.25)) return(shiftZ(Z, FALSE))
    if (m1 > 1.25 || (adj < 0 && m1 >= 0.75)) return(shiftZ(Z, TRUE))
    NULL
}

runEM <- function(mscale) {
    weights <- rep(1 / k, k)
    means <- MC * mscale
    variances <- VC * mscale
    if (all(obs == 0)) return(list(ll = -1000, weights = c(1, rep(0, k - 1)), means = MC, variances = VC))
    iterations <- 0
    resets <- 0
    llDelta <- NA
    llPrevious <- -Inf
    ll <- NA
    while (iterations < 10 || (iterations < 100 && (is.na(llDelta) || llDelta > 0.0001))) {
        # E step
        Z <- sapply(1:k, function(j) weights[j] * dnorm(obs, exp * means[j], sqrt(exp * variances[j])))
        Z <- matrix(Z, nrow = n)
        rowSum <- rowSums(Z, na.rm = TRUE)
        ll <- sum(log(pmax(rowSum, 1e-323)))
        Z <- Z / rowSum
        reset <- any(is.na(Z))
        Z[is.na(Z)] <- 1 / k
        if (!reset && parityThreshold > 0) {
            shifted <- correctParity(Z, means)
            if (!is.null(shifted)) {
                Z <- shifted
                reset <- TRUE
            }
        }
        if (reset) {
            ll <- -Inf
            llDelta <- NA
            llPrevious <- -Inf
            resets <- resets + 1
            if (resets < 5) iterations <- max(0, iterations - 10)
        }
        # M step
        weights <- colMeans(Z)
        minWeight <- 0.1 / n
        top <- max(c(0, which(weights[-1] > minWeight)))
        if (top > 0) weights[1:top] <- pmax(weights[1:top], minWeight)
        weights <- weights / sum(weights)
        m1 <- sum(Z %*% (MC / VC) * obs) / sum(Z %*% (MC^2 / VC) * exp)
        if (is.na(m1) || m1 < 0.001) m1 <- 0.001
        means <- MC * m1
        d2 <- (obs - outer(exp, means))^2 / outer(exp, VC)
        m2 <- sum(Z * d2) / sum(Z)
        if (is.na(m2) || m2 < 0.001) m2 <- 0.001
        variances <- VC * m2
        iterations <- iterations + 1
        if (llPrevious != -Inf) llDelta <- ll - llPrevious
        llPrevious <- ll
        if (debug) cat("# iteration", iterations, "ll", ll, "m1", m1, "m2", m2, "\n")
    }
    list(ll = ll, weights = weights, means = means, variances = variances)
}

best <- NULL
for (mscale in c(0.9, 1.0, 1.1)) {
    model <- runEM(mscale)
    if (is.null(best) || model$ll > best$ll) best <- model
}
fmt <- function(x) paste(sprintf("%.17g", x), collapse = " ")
cat(k, fmt(best$ll), "\n")
cat(fmt(best$weights), "\n")
cat(fmt(best$means), "\n")
cat(fmt(best$variances), "\n")
